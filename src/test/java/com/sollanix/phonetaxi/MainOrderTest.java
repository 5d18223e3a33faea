/*
 * Runs the Macao main screen end to end against the shared dispatch server. Each test first calls
 * orderPhone, which registers the driver, taxi and device once per account and records the
 * server's call and trip counts. It then reaches the main screen through the launcher and
 * auto-login, drives the server, the Bluetooth meter or the TaxiBoxx box, and waits through await
 * conditions on views, order status, played sounds or recorded calls. calls, trip and awaitTrip
 * only read records made after orderPhone's baseline, so orderPhone must come first, and
 * toMainScreen must run before any helper that reads views from main.
 */
package com.sollanix.phonetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;

import com.sollanix.core.date.KDate;
import com.sollanix.phonetaxi.bean.ChatEntity;
import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.dao.ChatDAO;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.service.XMPPService;
import com.sollanix.start.Device;
import com.sollanix.stubs.BtMeter;
import com.sollanix.stubs.DispatchServer;
import com.sollanix.stubs.TaxiBoxx;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The Macao edition's main screen: a driver logged in by the phone's Bluetooth MAC through
 * LoginActivity, orders and notices from the dispatch stand-in over prosody, trips from the
 * buttons, the Bluetooth meter and the TaxiBoxx box, cancel and logout.
 */
public class MainOrderTest extends AppTest {
	/** The driver of the phone; the TaxiBoxx test's box (another device) has a driver of its own. */
	private String account = "1001";
	/**
	 * The address the installed BtMeter answers to; tests save it as the paired address or compare
	 * Preferences.getBTAddress with it after pairing.
	 */
	private static final String METER = "00:11:22:33:44:55";
	private DispatchServer.Driver driver;
	/**
	 * Set by toMainScreen; shown, text and awaitShown all read from it, so they fail with a
	 * NullPointerException if called before the main screen is reached.
	 */
	private MainActivity main;
	/** The stand-in's calls and trips before this test (it serves the whole class). */
	private int calls0, trips0;

	/** A Macao phone (Bluetooth on) whose MAC is the driver's device. */
	private void orderPhone() {
		orderPhone(Device.BLUETOOTH_MAC);
	}

	/**
	 * The server serves the whole class, so the driver, its taxi "M" + account and its device are
	 * added only when the account is new; a later call for a known account reuses them and ignores
	 * deviceMac. For account 1001 this adds driver phone "661001" and taxi "M1001".
	 */
	private void orderPhone(String deviceMac) {
		phone(Parameters.version_macao, MACAO);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		driver = server.getDriver(account);
		if (driver == null) {
			driver = server.addDriver(account, "Mo Driver", "66" + account, "M" + account, "1");
			server.addTaxi("M" + account, "1", "", "", "");
			server.addDevice(deviceMac, account);
		}
		// Reset on every call because the server keeps the value between tests; a test that wants
		// a shorter countdown sets it after orderPhone and before the main screen starts.
		server.driverAcceptSeconds = 15;
		// Baselines for this test: calls() lists only calls from index calls0 on, and trip() reads
		// the row at index trips0, the first trip this test adds.
		calls0 = server.getCalls().size();
		trips0 = server.getTrips().size();
	}

	/**
	 * The phone goes off with the driver: the app's loops (position pushes, polls) end as they do
	 * at logout, before the next test's phone starts.
	 */
	@After
	public void loopsEnd() {
		// Setting the logout flag and then running 1.5 s of device time lets the position and poll
		// loops see the flag and stop before the next test's phone starts.
		if (device != null) {
			Preferences.saveLogoutInfo(device.app, true);
			device.runUntil(1500, null);
		}
	}

	/** From the launcher through the auto-login to the main screen, online in prosody. */
	private void toMainScreen() {
		device.launch();
		main = awaitScreen(MainActivity.class, 30000);
		// Both conditions are needed: the panel alone does not show that the server sees the
		// account as available.
		await("the main screen online", 30000, new Device.Condition() {
			@Override
			public boolean holds() {
				return shown(R.id.driver_main_panel) && server.xmpp().isAvailable(account);
			}
		});
	}

	private void loggedIn() {
		orderPhone();
		toMainScreen();
	}

	/**
	 * Pickup coordinates are fixed; destination coordinates are sent only with a destination, so a
	 * null destination leaves all three destination fields null. The wait for the accept/reject
	 * panel means this helper only suits orders the phone offers.
	 */
	private DispatchServer.Order order(String pickup, String destination, String fee) {
		DispatchServer.Order o = server.newOrder(pickup, 22.19, 113.54, destination,
				destination == null ? null : 22.20, destination == null ? null : 113.55, fee, account);
		awaitShown(R.id.driver_accept_reject_panel);
		return o;
	}

	/**
	 * Builds the common starting point of many tests: an order with a destination and fee "12",
	 * accepted on the phone, with the confirm panel showing.
	 */
	private DispatchServer.Order accepted() {
		DispatchServer.Order o = order("Rua do Campo 1", "Avenida da Praia 9", "12");
		click(R.id.driver_accept);
		awaitShown(R.id.driver_confirm_panel);
		return o;
	}

	private boolean shown(int id) {
		View v = main.findViewById(id);
		// The null check lets views that are absent from the current layout count as not shown;
		// isShown also needs every ancestor to be visible.
		return v != null && v.isShown();
	}

	private void awaitShown(final int id) {
		// The view's resource entry name, such as "driver_main_panel", serves as the wait's
		// description.
		await(main.getResources().getResourceEntryName(id), 15000, new Device.Condition() {
			@Override
			public boolean holds() {
				return shown(id);
			}
		});
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The web-service calls of the function so far, as "function {args}". */
	private List<String> calls(String fn) {
		List<String> found = new ArrayList<String>();
		List<String> all = server.getCalls();
		for (String c : all.subList(calls0, all.size()))
			if (c.startsWith(fn + " "))
				found.add(c);
		return found;
	}

	private int played(int raw) {
		// The raw resource id as a decimal string is the key played uses for bundled sounds.
		return played("" + raw);
	}

	private void awaitOrder(final DispatchServer.Order o, final String status) {
		await("order " + status, 20000, new Device.Condition() {
			@Override
			public boolean holds() {
				// Reads the server's own order object, whose status changes as the server handles
				// the phone's calls.
				return status.equals(o.status);
			}
		});
	}

	/** The test's trip row on the stand-in, started or ended. */
	private void awaitTrip(final boolean ended) {
		await(ended ? "the trip's end" : "a trip", 20000, new Device.Condition() {
			@Override
			public boolean holds() {
				// Watches only the first trip after the baseline: awaitTrip(true) waits for that
				// same row to gain dropoff_time. Tests with several trips read getTrips by index
				// themselves.
				return server.getTrips().size() > trips0 && trip().containsKey("dropoff_time") == ended;
			}
		});
	}

	/** The phone moves on and its position store catches up. */
	private void moveTo(final double lat, final double lng) {
		device.setLocation(lat, lng);
		await("the new position", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				// Only the latitude is compared, and exactly, since the stored value comes
				// straight from the location just set.
				return Preferences.getCurLatitude(main) == lat;
			}
		});
	}

	private Map<String, String> trip() {
		return server.getTrips().get(trips0);
	}

	/** The xmppbridge pushes for the order. */
	private List<Map<String, String>> pushes(DispatchServer.Order o) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		// Matches on the order id written as a decimal string.
		for (Map<String, String> p : server.getBridgePushes())
			if (p.get("orderid").equals("" + o.id))
				found.add(p);
		return found;
	}

	private void awaitPush(final DispatchServer.Order o) {
		await("a position push", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				return !pushes(o).isEmpty();
			}
		});
	}

	/** The meter counts no more: a move of the phone adds nothing over a turn of its 6 s timer. */
	private void assertMeterStopped(double lat, double lng) {
		// The distance must stay exactly the same across a move plus 7 s of device time, which is
		// longer than the 6 s timer, so one timer turn would have added distance if the meter
		// still counted.
		double metres = main.totalDistance;
		moveTo(lat, lng);
		device.runUntil(7000, null);
		assertEquals(metres, main.totalDistance, 0);
	}

	private String toast() {
		// Only the latest toast is seen, so waits on toast() succeed only while the expected text
		// is the most recent one.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void startLoadsSettingsPlaysUnreadChatsAndPairsTheMeter() throws Exception {
		orderPhone();
		// An empty file in the cache directory gives the first unread chat a voice file;
		// played("left.mp3") later checks that it was played once.
		File clip = new File(device.app.getCacheDir(), "left.mp3");
		clip.createNewFile();
		ChatEntity chat = new ChatEntity();
		chat.setMsgFlag("call_center");
		chat.setFilePath(clip.getAbsolutePath());
		chat.setDate(KDate.getCurKDate());
		new ChatDAO(device.app).addChat(chat, driver.uid);
		// A chat without a voice file plays the bundled sound instead.
		chat.setFilePath("");
		// The second unread chat has no voice file and plays R.raw.testincoming instead.
		new ChatDAO(device.app).addChat(chat, driver.uid);
		BtMeter meter = new BtMeter("linvor", METER).install();
		try {
			toMainScreen();
			// Counted from the baseline, so this is the fare fetch of this test's start alone.
			assertEquals(1, calls("get_taxifare_details").size());
			assertTrue(calls("get_config_info").get(0).contains("uid=" + driver.uid));
			assertEquals(5.0, main.uber_minfare, 0);
			// The screen's countdown is one longer than the server's value: 15 s gives 16.
			assertEquals(server.driverAcceptSeconds + 1, main.driver_accept_time);
			assertEquals(account, text(R.id.driveraccount));
			await("the unread chat played", 10000, new Device.Condition() {
				@Override
				public boolean holds() {
					// Waits until no unread chat remains for the driver, which is when both chats
					// have been played.
					return new ChatDAO(main).getNotHasReadChats(driver.uid, 2).isEmpty();
				}
			});
			assertEquals(1, played("left.mp3"));
			assertEquals(1, played(R.raw.testincoming));
			assertEquals("the chat, beep and prompt players", 3, device.playersHeld());
			// The auto-login shows the account; on a first start the paired devices are offered
			// and the driver takes the meter.
			Dialog pick = null, shownAccount = null;
			// Scans every dialog shown so far and keeps the showing ones, identified by a view
			// that only the pairing dialog or the account dialog contains.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d.findViewById(R.id.spinner_bt) != null)
					pick = d;
				if (d.isShowing() && d.findViewById(R.id.showaccount) != null)
					shownAccount = d;
			}
			assertEquals(account, ((TextView) shownAccount.findViewById(R.id.showaccount)).getText().toString());
			// Picks the first paired device in the list.
			press((AlertDialog) pick, 0);
			await("the meter's frames", 10000, new Device.Condition() {
				@Override
				public boolean holds() {
					// The flag-on button turns disabled once the meter's frames arrive.
					return !main.findViewById(R.id.driver_flagon).isEnabled();
				}
			});
			assertEquals(METER, Preferences.getBTAddress(main));
			// Counts connections with at least one, so a reconnect does not fail the check.
			assertTrue(meter.getConnections() >= 1);
		} finally {
			meter.stop();
		}
	}

	@Test
	public void newOrderShowsTheRequestPlaysItsVoicesAndTimesOut() throws Exception {
		orderPhone();
		server.driverAcceptSeconds = 3;
		toMainScreen();
		DispatchServer.Order o = order("Rua do Campo 1", "Avenida da Praia 9", "12");
		assertEquals("Rua do Campo 1", text(R.id.neworder_address));
		assertEquals("Near: Rua do Campo 1", text(R.id.neworder_nearest));
		assertEquals("Avenida da Praia 9", text(R.id.destination_address));
		assertEquals("$ 12", text(R.id.neworder_servicefee));
		assertFalse(shown(R.id.driver_main_panel));
		final String pickup = "o" + o.id + "_pickup.mp3";
		await("the voices", 40000, new Device.Condition() {
			@Override
			public boolean holds() {
				// Each voice plays twice: pickup, destination, and the fee voice named after the
				// fee, here "12.mp3".
				return played(pickup) == 2 && played("o" + o.id + "_dest.mp3") == 2 && played("12.mp3") == 2;
			}
		});
		assertEquals(1, played(R.raw.request));
		assertEquals(2, played(R.raw.go));
		assertEquals("the chat, beep and prompt players", 3, device.playersHeld());
		// driver_accept 3 counts down from 4 and hides the request at 0, nothing sent.
		awaitShown(R.id.driver_main_panel);
		assertFalse(shown(R.id.driver_accept_reject_panel));
		// After the countdown reaches 0 no reply is sent; the request simply lapses.
		assertEquals("0", text(R.id.neworder_sec));
		assertEquals(0, calls("order_request_reply").size());
	}

	/** A second request during the first one's countdown: the first countdown's end leaves it shown. */
	@Test
	public void aSecondRequestOutlastsTheFirstOnesCountdown() throws Exception {
		orderPhone();
		// With 7 s the first countdown runs 8 s. The second order arrives after at least 3.5 s, so
		// its countdown ends after 11.5 s, while 5 s more puts the clock past the first's 8 s.
		server.driverAcceptSeconds = 7;
		toMainScreen();
		order("Rua do Campo 1", null, "12");
		device.runUntil(3500, null);
		server.newOrder("Rua F 6", 22.19, 113.54, null, null, null, "5", account);
		await("the second request", 15000, new Device.Condition() {
			@Override
			public boolean holds() {
				return "Rua F 6".equals(text(R.id.neworder_address));
			}
		});
		// The first countdown (7 s) has run out by now, the second has not.
		device.runUntil(5000, null);
		assertTrue(shown(R.id.driver_accept_reject_panel));
	}

	@Test
	public void acceptShowsTheCustomerAndOutlastsTheCountdown() throws Exception {
		orderPhone();
		// A 2 s countdown runs out during the waits below, which checks that its end does not hide
		// the confirm panel.
		server.driverAcceptSeconds = 2;
		// The request sound cannot be made: the prompts after it still play.
		ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://" + device.app.getPackageName() + "/" + R.raw.request),
				new IOException("no sound"));
		toMainScreen();
		// Orders made while custDesc is set carry the 4000-byte memo; it is cleared right after,
		// as the server keeps the value for later tests.
		server.custDesc = server.putFile("memo.mp3", new byte[4000]);
		DispatchServer.Order o = accepted();
		server.custDesc = "";
		assertTrue(calls("order_request_reply").get(0).contains("taxi_response_status=1"));
		assertEquals("ACCEPTED", o.status);
		assertEquals("Customer: " + o.customerName, text(R.id.confirmorder_cust));
		assertEquals("Phone: " + o.customerPhone, text(R.id.confirmorder_phone));
		// "A" is the stored status of an accepted order.
		assertEquals("A", Preferences.getCurrentOrder(main).getOrderStatus());
		await("the ok sound and the customer's memo", 40000, new Device.Condition() {
			@Override
			public boolean holds() {
				return played(R.raw.ok) == 1 && played("memo.mp3") == 1;
			}
		});
		// The countdown of the accepted request ran out meanwhile: the confirm panel stays.
		device.runUntil(4000, null);
		assertTrue(shown(R.id.driver_confirm_panel));
		assertFalse(shown(R.id.driver_main_panel));
	}

	@Test
	public void voicesPlayForAnOrderWithoutAFeeAndForOneWhoseFeeVoiceIsEmpty() throws Exception {
		loggedIn();
		final DispatchServer.Order o = order("Rua F 6", "Avenida G 7", "");
		await("the voices without a fee", 40000, new Device.Condition() {
			@Override
			public boolean holds() {
				return played("o" + o.id + "_pickup.mp3") == 2 && played("o" + o.id + "_dest.mp3") == 2;
			}
		});
		// An empty file for fee 13: the pickup voice must still play twice.
		server.putFile("13.mp3", new byte[0]);
		final DispatchServer.Order e = order("Rua H 8", null, "13");
		await("the voices with an empty fee voice", 40000, new Device.Condition() {
			@Override
			public boolean holds() {
				return played("o" + e.id + "_pickup.mp3") == 2;
			}
		});
	}

	@Test
	public void refusedAcceptShowsTheFailBanner() throws Exception {
		loggedIn();
		DispatchServer.Order other = server.newOrder("Rua B 2", 22.19, 113.54, null, null, null, "8", account);
		awaitShown(R.id.driver_accept_reject_panel);
		// Another taxi got it first.
		other.acceptedResponse = 1;
		click(R.id.driver_accept);
		awaitShown(R.id.driver_byother_panel);
		assertEquals(main.getString(R.string.driver_accept_content), text(R.id.acceptbyother));
		assertEquals(1, calls("check_taxi_response").size());
		await("the fail sound", 40000, new Device.Condition() {
			@Override
			public boolean holds() {
				return played(R.raw.fail) == 1;
			}
		});
		assertTrue(shown(R.id.driver_main_panel));
		assertFalse(shown(R.id.driver_confirm_panel));
		// The centre cancels the next order before the driver answers.
		DispatchServer.Order o = order("Rua C 3", null, "9");
		// Cancelled on the server before the driver answers; the phone shows R.string.pnob as a
		// toast.
		server.cancelOrder(o.id);
		await("the cancel notice", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				return main.getString(R.string.pnob).equals(toast());
			}
		});
		click(R.id.driver_accept);
		await("the cancelled banner", 15000, new Device.Condition() {
			@Override
			public boolean holds() {
				return shown(R.id.driver_byother_panel)
						&& main.getString(R.string.driver_accept_cancel).equals(text(R.id.acceptbyother));
			}
		});
		// Still one check: accepting the cancelled order makes no new check_taxi_response call,
		// and the cancelled banner appears instead.
		assertEquals(1, calls("check_taxi_response").size());
		assertNull(Preferences.getCurrentOrder(main));
	}

	@Test
	public void rejectRepliesTwoAndKeepsTheAcceptedOrder() throws Exception {
		loggedIn();
		DispatchServer.Order first = accepted();
		DispatchServer.Order second = order("Rua D 4", null, "7");
		click(R.id.driver_reject);
		awaitShown(R.id.driver_main_panel);
		// Index 1 is this test's second reply; the first was the accept of the first order.
		assertTrue(calls("order_request_reply").get(1).contains("taxi_response_status=2"));
		// The server records the reject as status 2 on the second order's only response.
		assertEquals(2, second.responses.values().iterator().next().status);
		assertEquals("" + first.id, Preferences.getCurrentOrder(main).getId());
		// The next flag off picks up the accepted order.
		click(R.id.driver_flagon);
		awaitOrder(first, "PICKED_UP");
	}

	@Test
	public void tripFromTheButtonsConfirmsMetersAndCompletesTheOrder() throws Exception {
		loggedIn();
		DispatchServer.Order o = accepted();
		// The flag-off button of the confirm panel starts the trip of the accepted order.
		click(R.id.driver_flagon1);
		awaitOrder(o, "PICKED_UP");
		awaitTrip(false);
		assertEquals(1, calls("update_customer_pick_up_time_on_server").size());
		// taxi_status=0 is sent on the first update at pickup.
		assertTrue(calls("update_taxi_to_available_on_server").get(0).contains("taxi_status=0"));
		assertEquals("" + o.id, trip().get("order_id"));
		// Both the current and the previous order are marked "flagoff" while the trip runs.
		assertEquals("flagoff", Preferences.getCurrentOrder(main).getOrderStatus());
		assertEquals("flagoff", Preferences.getPreviousOrder(main).getOrderStatus());
		awaitPush(o);
		Map<String, String> push = pushes(o).get(0);
		assertEquals("" + o.id, push.get("orderid"));
		assertEquals("flagoff", push.get("flag"));
		// The push carries the order's destination latitude 22.20, written as "22.2".
		assertEquals("22.2", push.get("destlat"));
		// Once the server confirms the order, the next position change shows R.string.pob as a
		// toast.
		server.confirmOrder(o.id);
		moveTo(22.2037, 113.5439);
		assertEquals(main.getString(R.string.pob), toast());
		click(R.id.driver_flagdown1);
		awaitOrder(o, "COMPLETED");
		awaitTrip(true);
		Map<String, String> trip = trip();
		double metres = Double.parseDouble(trip.get("trip_distance"));
		// A range rather than an exact value, as the distance comes from the positions the phone
		// recorded.
		assertTrue("distance " + metres, metres > 450 && metres < 650);
		assertEquals("0", trip.get("waiting_time"));
		assertEquals("flagon", Preferences.getFlag_ondown(main));
		assertNull(Preferences.getCurrentOrder(main));
		assertNull(Preferences.getPreviousOrder(main));
		// Completion clears both stored orders and returns the flag state to "flagon".
		assertFalse(shown(R.id.driver_confirm_panel));
	}

	@Test
	public void bluetoothMeterStartsAndEndsAStreetTrip() throws Exception {
		orderPhone();
		Preferences.saveBTAddress(device.app, METER);
		BtMeter meter = new BtMeter("linvor", METER).install();
		try {
			toMainScreen();
			// Status '2' flags the meter off and starts a street trip with order_id "0"; status
			// '1' flags it on and ends the trip, as the flag checks below show.
			meter.sendStatus('2');
			awaitTrip(false);
			assertEquals("0", trip().get("order_id"));
			// The taxi's status on the server becomes "5" while the street trip runs.
			assertEquals("5", server.getTaxi("M" + account).status);
			assertEquals("flagoff", Preferences.getFlag_ondown(main));
			assertTrue(shown(R.id.driver_flagdown));
			moveTo(22.2037, 113.5439);
			meter.sendStatus('1');
			awaitTrip(true);
			assertTrue(Double.parseDouble(trip().get("trip_distance")) > 450);
			assertEquals("flagon", Preferences.getFlag_ondown(main));
			assertTrue(shown(R.id.driver_flagon));
		} finally {
			meter.stop();
		}
	}

	@Test
	public void taxiBoxxFlagStartsAndEndsATrip() throws Exception {
		// JUnit creates a new instance for each test, so this account change does not carry over;
		// account 1002 with another MAC gives a new driver whose device differs from the phone's
		// default.
		account = "1002";
		orderPhone("00:11:22:AA:BB:CC");
		TaxiBoxx box = new TaxiBoxx().start();
		try {
			Preferences.setTaxiboxxIP(device.app, box.address());
			// The Wi-Fi network and its SSID are set before the main screen starts, so the app
			// sees them from its start.
			device.useNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
			WifiInfo wifi = ShadowWifiInfo.newInstance();
			shadowOf(wifi).setSSID("TaxiBoxxDriver");
			shadowOf((WifiManager) device.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
			toMainScreen();
			// The login sends the device's MAC as hostname.
			assertTrue(calls("UserloginChk_new").get(0).contains("hostname=00:11:22:AA:BB:CC"));
			await("the box polled", 10000, new Device.Condition() {
				@Override
				public boolean holds() {
					return !main.findViewById(R.id.driver_flagon).isEnabled();
				}
			});
			// Stat "2" flags off and starts a trip; "1" flags on and ends it.
			box.setStat("2");
			awaitTrip(false);
			assertEquals("flagoff", Preferences.getFlag_ondown(main));
			box.setStat("1");
			awaitTrip(true);
			assertEquals("flagon", Preferences.getFlag_ondown(main));
		} finally {
			box.stop();
		}
	}

	@Test
	public void cancelEndsTheOrderAndAFailedCancelSaysSo() throws Exception {
		loggedIn();
		DispatchServer.Order o = accepted();
		click(R.id.driver_cancel);
		awaitOrder(o, "CANCELLED");
		await("the confirm panel gone", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				return !shown(R.id.driver_confirm_panel) && shown(R.id.driver_main_panel);
			}
		});
		// A driver cancel is recorded as cancelled by "driver".
		assertEquals("driver", o.cancelledBy);
		assertNull(Preferences.getCurrentOrder(main));
		// The centre has cancelled this one already: the driver's cancel fails.
		DispatchServer.Order gone = accepted();
		// The server cancels first, so the driver's cancel fails, the order stays "A" on the phone
		// and the server records "operator".
		server.cancelOrder(gone.id);
		click(R.id.driver_cancel);
		await("the failed cancel", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				return "Cancel failed!".equals(toast());
			}
		});
		assertEquals("operator", gone.cancelledBy);
		assertEquals("A", Preferences.getCurrentOrder(main).getOrderStatus());
	}

	/**
	 * Flag on stops the meter: after a cancel during a trip, whose repeated flag off starts the
	 * meter again, and after a street hire whose trip row the stand-in refused.
	 */
	@Test
	public void flagOnStopsTheMeterAfterACancelAndWithoutATripRow() throws Exception {
		loggedIn();
		DispatchServer.Order o = accepted();
		click(R.id.driver_flagon1);
		awaitTrip(false);
		click(R.id.driver_cancel);
		awaitOrder(o, "CANCELLED");
		await("the repeated flag off's trip", 20000, new Device.Condition() {
			@Override
			public boolean holds() {
				// The cancel during the trip leads to a repeated flag off, which adds a second
				// trip row at index trips0 + 1.
				return server.getTrips().size() == trips0 + 2;
			}
		});
		click(R.id.driver_flagdown);
		await("its end", 20000, new Device.Condition() {
			@Override
			public boolean holds() {
				return server.getTrips().get(trips0 + 1).containsKey("dropoff_time");
			}
		});
		assertMeterStopped(22.2037, 113.5439);
		// The stand-in refuses the trip row of a driver it does not know.
		String uid = driver.uid;
		// The server refuses trip rows of an unknown uid; the driver object is shared across the
		// class, so the uid is restored in finally.
		driver.uid = "unknown";
		try {
			click(R.id.driver_flagon);
			await("the refused trip row", 20000, new Device.Condition() {
				@Override
				public boolean holds() {
					// The third insert call of this test: the two trips above plus the refused
					// one.
					return calls("insert_taxi_trip").size() == 3;
				}
			});
			click(R.id.driver_flagdown);
			// The flag state returns to "flagon" even though no trip row exists.
			assertEquals("flagon", Preferences.getFlag_ondown(main));
			assertMeterStopped(MACAO[0], MACAO[1]);
		} finally {
			driver.uid = uid;
		}
	}

	/** The first trip's minute of position pushes still runs when the next order is cancelled. */
	@Test
	public void cancelWithinAMinuteOfATripStartKeepsTheApp() throws Exception {
		loggedIn();
		DispatchServer.Order first = accepted();
		click(R.id.driver_flagon1);
		awaitOrder(first, "PICKED_UP");
		awaitTrip(false);
		awaitPush(first);
		click(R.id.driver_flagdown1);
		awaitTrip(true);
		int logs = server.getErrorLogs().size();
		DispatchServer.Order o = accepted();
		click(R.id.driver_cancel);
		awaitOrder(o, "CANCELLED");
		await("the cancel's answer", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				return !shown(R.id.driver_confirm_panel);
			}
		});
		device.runUntil(3000, null);
		// "C" is stored as the order status after the cancel.
		assertEquals("C", Preferences.getAppPrefs(main).getString("orderStatus", ""));
		// No new error log and the app still runs with the main screen on top, three seconds after
		// the cancel.
		assertEquals(logs, server.getErrorLogs().size());
		assertFalse(device.ended());
		assertTrue(device.top() == main);
	}

	@Test
	public void orderWithoutAPickupIsNotOffered() throws Exception {
		loggedIn();
		// An order without pickup, destination or coordinates must never show the request or play
		// its sound.
		server.newOrder(null, 0, 0, null, null, null, "5", account);
		device.runUntil(3000, null);
		assertFalse(shown(R.id.driver_accept_reject_panel));
		assertTrue(shown(R.id.driver_main_panel));
		assertEquals(0, played(R.raw.request));
		// With a second client of the service (as a second screen's bridge) and the driver in
		// another app, the order shows one notification.
		Message register = Message.obtain(null, XMPPService.MSG_REGISTER_CLIENT);
		// Registers an extra client through the service's binder with a reply messenger on the
		// main looper; device.step delivers the message.
		register.replyTo = new Messenger(new Handler(Looper.getMainLooper()));
		new Messenger(device.service(XMPPService.class).onBind(null)).send(register);
		device.step();
		// An empty task list makes the app look as if it is not in front.
		shadowOf((ActivityManager) device.app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
		NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		int notices = shadowOf(nm).getAllNotifications().size();
		// An order without a destination comes without destination_nearest_fileurl.
		DispatchServer.Order o = order("Rua E 5", null, "6");
		// Exactly one new notification for the order, despite the second client.
		assertEquals(notices + 1, shadowOf(nm).getAllNotifications().size());
		assertEquals("Rua E 5", text(R.id.neworder_address));
		// The order is still stored as the incoming order with the server's request id.
		assertEquals(o.requestId, Preferences.getIncomingOrder(main).getOrder_request_id());
	}

	@Test
	public void forceLogoutFromAnotherDeviceOpensTheLoginScreen() throws Exception {
		loggedIn();
		// A force-logout naming the phone's own MAC is ignored: after 2 s no logout call was made.
		server.xmpp().forceLogout(account, Device.BLUETOOTH_MAC);
		device.runUntil(2000, null);
		assertEquals(0, calls("logout").size());
		// Another device's MAC logs the phone out: one logout call, the session released and a
		// notice shown.
		server.xmpp().forceLogout(account, "0A:0B:0C:0D:0E:0F");
		awaitScreen(LoginActivity.class, 15000);
		assertEquals(1, calls("logout").size());
		assertNull(server.getSession(account));
		await("the notice", 15000, new Device.Condition() {
			@Override
			public boolean holds() {
				return device.app.getString(R.string.forcelogout).equals(toast());
			}
		});
	}

	@Test
	public void logoutReleasesTheSessionAndOpensTheLoginScreen() throws Exception {
		loggedIn();
		click(R.id.logout);
		awaitScreen(LoginActivity.class, 15000);
		assertTrue(calls("logout").get(0).contains("driverUid=" + driver.uid));
		assertNull(server.getSession(account));
		assertTrue(main.isFinishing() || main.isDestroyed());
		assertTrue(Preferences.isLogout(device.app));
		assertEquals("", Preferences.getUser(device.app).getDriverUid());
		// Class names starting with MainActivity's also cover its inner and anonymous classes, so
		// none of the screen's location listeners may stay registered.
		for (LocationListener l : shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
				.getLocationUpdateListeners())
			assertFalse(l.getClass().getName().startsWith(MainActivity.class.getName()));
		// The server drops the account's availability only after logout, hence the wait.
		await("XMPP offline", 15000, new Device.Condition() {
			@Override
			public boolean holds() {
				return !server.xmpp().isAvailable(account);
			}
		});
	}
}
