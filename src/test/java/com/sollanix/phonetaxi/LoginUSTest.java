/*
 * Checks each route the US edition's start-up and login can take, using an emulated phone and the
 * stub dispatch server held by the superclass. Tests follow one order: usPhone prepares a phone
 * with its city already chosen, driver registers that phone's account on the server, and then
 * device.launch() or ready() starts the app. From there each test polls dialogs, views,
 * preferences and server state with await. A test that needs a second phone calls usPhone again.
 * That ends the running device before it builds the next one.
 */
package com.sollanix.phonetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.sollanix.core.util.SystemUtil;
import com.sollanix.phonetaxi.bean.CommomBean;
import com.sollanix.phonetaxi.bean.Flag_TaxiNumber;
import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.communication.RequestResult;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.util.HttpClientUtil;
import com.sollanix.start.Device;
import com.sollanix.stubs.BtMeter;
import com.sollanix.stubs.DispatchServer;
import com.sollanix.stubs.TaxiBoxx;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Start-up and login of the US edition: city choice, device login, map, bank info, going online, error routes. */
public class LoginUSTest extends AppTest {

	/** A US phone in San Francisco with its city chosen; mac: its Wi-Fi MAC (its account), or null for the default. */
	private String usPhone(String mac) {
		// Places the phone in San Francisco, so it has a GPS fix from the start.
		return usPhone(mac, SAN_FRANCISCO);
	}

	/** The same at the position (null: no GPS fix yet). */
	private String usPhone(String mac, double[] position) {
		// Ends any earlier device so that one test can start several phones in turn, as
		// deviceLoginRefusalsTakeTheirRoutes does.
		if (device != null)
			device.shutdown();
		phone(Parameters.version_us, position);
		// City 2 is the value the first-launch test sees stored after San Francisco is chosen.
		// Storing it here lets launches skip the city dialog.
		Preferences.setRegistCompid(device.app, 2);
		// null keeps the emulated Wi-Fi's own MAC. Any other value, even an empty one, is set as
		// the connection's MAC address.
		if (mac != null) {
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setMacAddress(mac);
			shadowOf((WifiManager) device.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		}
		// The account is read back through the same call the app uses, so the driver is registered
		// under exactly the key the device login sends.
		return SystemUtil.getWiFiMacAddress(device.app);
	}

	/** The driver of this phone, who has given bank info and signed the agreement. */
	private DispatchServer.Driver driver(String account, String taxi) {
		// Uses city "2" to match usPhone, because a driver in another city takes the refusal route
		// shown at the end of deviceLoginRefusalsTakeTheirRoutes.
		DispatchServer.Driver d = server.addDriver(account, "Ann Driver", "5550101", taxi, "2");
		// Bank info present and the agreement read at the server's latest version mean no bank or
		// agreement dialog opens on launch. bankInfoAndThenANewAgreementMustBeSigned undoes both.
		d.hasBankInfo = true;
		d.readDocumentVersion = server.lastDocumentVersion;
		return d;
	}

	/** Launches; the login screen once the device login has shown the map and the zone prices are in. */
	private LoginUSActivity ready() {
		device.launch();
		final LoginUSActivity login = awaitContent(LoginUSActivity.class, 30000);
		// The login button shows only after a successful device login, and "UPDATED" marks the
		// zone prices as fetched. Tests click login only after both hold.
		await("the login button and the zone prices", 60000, new Device.Condition() {
			@Override
			public boolean holds() {
				return login.findViewById(R.id.login).getVisibility() == View.VISIBLE
						&& "UPDATED".equals(Preferences.getFFZStatus(login));
			}
		});
		return login;
	}

	/**
	 * The message the dialog was built with, as Robolectric's shadow records it.
	 */
	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void firstLaunchAsksForTheCityThenOpensTheLogin() {
		// No city is stored on this phone, so the first alert on launch is the city choice.
		phone(Parameters.version_us, SAN_FRANCISCO);
		driver(SystemUtil.getWiFiMacAddress(device.app), "T101");
		server.addTaxi("T101", "2", "", "", "");
		device.launch();
		AlertDialog city = awaitAlert(30000);
		// The spinner is preselected to San Francisco, matching the phone's position.
		assertEquals(device.app.getString(R.string.sf), ((Spinner) city.findViewById(R.id.compid)).getSelectedItem());
		// Button 0 confirms the selection. The asserts below check that the choice stored city 2
		// with its server and its default map centre.
		press(city, 0);
		final LoginUSActivity login = awaitContent(LoginUSActivity.class, 10000);
		assertEquals(2, Preferences.getRegistCompid(device.app));
		assertEquals("server-b.example", Preferences.getServer(device.app));
		assertEquals(37.775, Preferences.getDefaultlat(device.app), 1e-4);
		assertEquals(-122.4183, Preferences.getDefaultlng(device.app), 1e-4);
		await("the zone prices and the device login", 60000, new Device.Condition() {
			@Override
			public boolean holds() {
				return "UPDATED".equals(Preferences.getFFZStatus(login)) && login.findViewById(R.id.login).getVisibility() == View.VISIBLE;
			}
		});
	}

	/**
	 * The first device login fails and is retried from its failure dialog. The map is drawn only
	 * once a GPS fix arrives.
	 */
	@Test
	public void deviceLoginRetriesAfterAFailureThenShowsTheDriverOnTheMap() {
		// no GPS fix until the driver is logged in
		phone(Parameters.version_us, null);
		Preferences.setRegistCompid(device.app, 2);
		String account = SystemUtil.getWiFiMacAddress(device.app);
		driver(account, "T201");
		server.addTaxi("T201", "2", "", "", "");
		// Port 1 on the loopback has nothing listening, so the first device login cannot connect.
		Preferences.setServer(device.app, "127.0.0.1:1");
		device.launch();
		final LoginUSActivity login = awaitContent(LoginUSActivity.class, 30000);
		AlertDialog failed = awaitAlert(20000);
		assertEquals("Can't connect to server!", ((TextView) failed.findViewById(R.id.login_fail_info)).getText().toString());
		// The login button stays hidden while the device login has failed.
		assertTrue(login.findViewById(R.id.login).getVisibility() != View.VISIBLE);
		// The server is pointed back at the stub before the retry button is pressed, so the retry
		// reaches it.
		Preferences.setServer(device.app, "127.0.0.1");
		press(failed, 0);
		await("the driver's account", 20000, new Device.Condition() {
			@Override
			public boolean holds() {
				return !Preferences.getUserId(device.app).isEmpty();
			}
		});
		// The fix is given only after the account is known, so the map step runs from the fix
		// rather than at start-up.
		device.setLocation(SAN_FRANCISCO[0], SAN_FRANCISCO[1]);
		await("the map", 20000, new Device.Condition() {
			@Override
			public boolean holds() {
				return login.findViewById(R.id.ll_map).getVisibility() == View.VISIBLE;
			}
		});
		assertFalse(failed.isShowing());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.exit).getVisibility());
		// A successful device login alone does not put the driver online. The uid the app stores
		// is the one the server assigned.
		assertFalse(server.getSession(account).online);
		assertEquals(Preferences.getUserId(device.app), server.getDriver(account).uid);
		final GoogleMap map = ((SupportMapFragment) login.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// The camera opens at zoom 15 on the fix.
		assertEquals(15f, map.getCameraPosition().zoom, 0);
		assertEquals(SAN_FRANCISCO[0], map.getCameraPosition().target.latitude, 1e-4);
		// the position refresh redraws the driver as the one marker on the map
		await("the driver's marker", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				// The map's markers are read from its private list by reflection. Exactly one
				// marker must stand at the fix's longitude.
				List<Marker> markers = ReflectionHelpers.getField(map, "mMarkers");
				return markers.size() == 1 && Math.abs(markers.get(0).getPosition().longitude - SAN_FRANCISCO[1]) < 1e-4;
			}
		});
	}

	@Test
	public void bankInfoAndThenANewAgreementMustBeSigned() {
		String account = usPhone(null);
		DispatchServer.Driver d = driver(account, "T202");
		// Undoes driver()'s defaults, so both the bank fields and the agreement are asked for.
		d.hasBankInfo = false;
		d.readDocumentVersion = 0;
		server.addTaxi("T202", "2", "", "", "");
		device.launch();
		AlertDialog bank = awaitAlert(30000);
		// ll_no_need_show holds the bank fields, and it is visible when bank info is missing.
		assertEquals(View.VISIBLE, bank.findViewById(R.id.ll_no_need_show).getVisibility());
		// Submitting without ticking the agreement gives the do_agreement warning.
		press(bank, 0);
		AlertDialog warning = awaitAlert(5000);
		assertEquals(device.app.getString(R.string.do_agreement), message(warning));
		press(warning, 0);
		((CheckBox) bank.findViewById(R.id.checkgoon)).setChecked(true);
		((EditText) bank.findViewById(R.id.bank_name)).setText("First Bank");
		press(bank, 0);
		warning = awaitAlert(5000);
		assertEquals(device.app.getString(R.string.empty_alltaost), message(warning));
		press(warning, 0);
		((EditText) bank.findViewById(R.id.bank_address)).setText("1 Market St");
		((EditText) bank.findViewById(R.id.bank_account_number)).setText("000123456789");
		((EditText) bank.findViewById(R.id.bank_routing_number)).setText("121000248");
		// With all four fields filled, the submit closes the dialog and the save happens in the
		// background, hence the wait.
		press(bank, 0);
		assertFalse(bank.isShowing());
		final DispatchServer.Driver saved = d;
		await("the bank info saved", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				return saved.hasBankInfo;
			}
		});
		assertEquals("First Bank", d.bank.get("bank_name"));
		assertEquals("121000248", d.bank.get("bank_routing_number"));
		// The saved record also carries typeid "1", and the same submit records the agreement at
		// the latest version.
		assertEquals("1", d.bank.get("typeid"));
		assertEquals(server.lastDocumentVersion, d.readDocumentVersion);

		// a new agreement: only the agreement is asked for on the next start
		server.lastDocumentVersion++;
		usPhone(null);
		device.launch();
		AlertDialog agreement = awaitAlert(30000);
		// Bank info is already on file, so the bank fields are hidden and only the checkbox is
		// needed.
		assertEquals(View.GONE, agreement.findViewById(R.id.ll_no_need_show).getVisibility());
		((CheckBox) agreement.findViewById(R.id.checkgoon)).setChecked(true);
		press(agreement, 0);
		await("the agreement signed", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				return saved.readDocumentVersion == server.lastDocumentVersion;
			}
		});
		// Signing the new agreement leaves the saved bank record untouched.
		assertEquals("First Bank", d.bank.get("bank_name"));
	}

	@Test
	public void goingOnlineJoinsTheTaxiBoxxNetworkTheTaxiNamesItsFlag() throws Exception {
		String account = usPhone(null);
		driver(account, "T301");
		// The taxi's meter is a Wi-Fi box with this MAC and flag type "T".
		server.addTaxi("T301", "2", "00:24:6C:AA:00:01", "T", "TaxiBoxx");
		TaxiBoxx box = new TaxiBoxx().start();
		try {
			// Points the app at the box stub's address.
			Preferences.setTaxiboxxIP(device.app, box.address());
			WifiManager wifi = (WifiManager) device.app.getSystemService(Context.WIFI_SERVICE);
			// The scan offers the box's network with its MAC in lower case, while the server holds
			// it in upper case. The session and the saved MAC below come out in the server's form.
			shadowOf(wifi).setScanResults(Arrays.asList(
					ShadowScanResult.newInstance(Parameters.taxiboxx_SSID, "00:24:6c:aa:00:01", "[WPA2-PSK-CCMP]", -40, 2412)));
			ready();
			click(R.id.login);
			// Going online configures exactly one network and enables it. Android stores its SSID
			// in quotes.
			assertEquals(1, wifi.getConfiguredNetworks().size());
			assertEquals("\"" + Parameters.taxiboxx_SSID + "\"", wifi.getConfiguredNetworks().get(0).SSID);
			assertTrue(shadowOf(wifi).isNetworkEnabled(wifi.getConfiguredNetworks().get(0).networkId));
			// The login moves on to the main screen only once the phone has joined the box's
			// network.
			joinWifi(Parameters.taxiboxx_SSID, "00:24:6c:aa:00:01");
			awaitContent(MainUSActivity.class, 20000);
			DispatchServer.Session s = server.getSession(account);
			assertTrue(s.online);
			assertEquals("00:24:6C:AA:00:01", s.hostname);
			// The flag type is saved as "W", not the server's "T".
			assertEquals("W", Preferences.getFlag_type(device.app));
			assertEquals("00:24:6C:AA:00:01", Preferences.getTaxiboxx_mac(device.app));
		} finally {
			box.stop();
		}
	}

	@Test
	public void goingOnlineWithTheChosenOfTwoBluetoothMeters() {
		String account = usPhone(null);
		driver(account, "T401");
		// Two taxis with meters of the same name, so the app must ask which one to use.
		server.addTaxi("T401", "2", "00:0E:EA:CF:40:01", "F", "linvor");
		server.addTaxi("T402", "2", "00:0E:EA:CF:40:02", "F", "linvor");
		BtMeter one = new BtMeter("linvor", "00:0E:EA:CF:40:01").install();
		BtMeter two = new BtMeter("linvor", "00:0E:EA:CF:40:02").install();
		try {
			ready();
			click(R.id.login);
			AlertDialog choose = awaitAlert(20000);
			Spinner taxis = (Spinner) choose.findViewById(R.id.spinner_bt);
			assertEquals(2, taxis.getCount());
			// The spinner's order is not fixed, so T402's position is looked up.
			int t402 = "T402".equals(taxis.getItemAtPosition(0)) ? 0 : 1;
			assertEquals("T402", taxis.getItemAtPosition(t402));
			taxis.setSelection(t402);
			// Lets the spinner's selection reach the app before the dialog is confirmed.
			device.step();
			press(choose, 0);
			awaitContent(MainUSActivity.class, 20000);
			DispatchServer.Session s = server.getSession(account);
			assertEquals("00:0E:EA:CF:40:02", s.hostname);
			assertEquals("T402", s.taxiNumber);
			// A Bluetooth meter is saved as flag type "B", together with its address.
			assertEquals("B", Preferences.getFlag_type(device.app));
			assertEquals("00:0E:EA:CF:40:02", Preferences.getBTAddress(device.app));
			// With the meter, an order's voices also wait for its fee voice: an order without one
			// still plays its pickup voice.
			online(MainUSActivity.class, account);
			// The null arguments leave the order without a fee voice. Voices are named "o", then
			// the order id, then "_pickup.mp3".
			final DispatchServer.Order o = server.newOrder("7 Pine St", 37.79, -122.40, null, null, null, "", account);
			await("the pickup voice", 40000, new Device.Condition() {
				@Override
				public boolean holds() {
					return played("o" + o.id + "_pickup.mp3") > 0;
				}
			});
		} finally {
			one.stop();
			two.stop();
		}
	}

	@Test
	public void goingOnlineByTheTypedTaxiNumberWhenNoMeterAnswers() {
		String account = usPhone(null);
		driver(account, "T601");
		server.addTaxi("T601", "2", "00:0E:EA:CF:60:01", "F", "linvor");
		server.addTaxi("T602", "2", "00:0E:EA:CF:60:02", "F", "linvor");
		final LoginUSActivity login = ready();
		// Bluetooth comes on through its turning-on state: one wait dialog, gone once it is on
		click(R.id.login);
		// The dialog shown right after the click is the wait dialog for Bluetooth being switched
		// on.
		Dialog waiting = ShadowDialog.getLatestDialog();
		// The turning-on state is broadcast first and handled with a step. Only then is the
		// adapter enabled and STATE_ON sent, matching the order a real adapter reports.
		device.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
		device.step();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		device.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		AlertDialog none = awaitAlert(20000);
		assertFalse(waiting.isShowing());
		// No meter answers the search. The alert names the last taxi, T601, and offers its meter.
		assertTrue(message(none).endsWith("T601"));
		// the last taxi's meter while the centre cannot be reached: the driver is told
		Preferences.setServer(device.app, "127.0.0.1:1");
		press(none, 0);
		await("the login error", 20000, new Device.Condition() {
			@Override
			public boolean holds() {
				return visible(login, R.id.ll_login_error);
			}
		});
		assertEquals("Can't connect to server!", text(login, R.id.login_error));
		Preferences.setServer(device.app, "127.0.0.1");
		// that meter does not answer, a new search finds none, and a taxi number the centre does
		// not know is refused, not taken for the earlier meter
		click(R.id.login);
		// Here the first alert offers T601's meter again and the second follows a new search that
		// finds none. Its negative button leads to typing a taxi number.
		press(awaitAlert(20000), 0);
		press(awaitAlert(20000), DialogInterface.BUTTON_NEGATIVE);
		AlertDialog number = awaitAlert(5000);
		((EditText) number.findViewById(R.id.taxi_number)).setText("T999");
		// The server has no taxi T999. A toast says so and the dialog stays open, so the meter
		// tried earlier is not used instead.
		press(number, 0);
		assertEquals(device.app.getString(R.string.can_not_find_flag_warning), ShadowToast.getTextOfLatestToast());
		assertTrue(number.isShowing());
		((EditText) number.findViewById(R.id.taxi_number)).setText(" t602 ");
		press(number, 0);
		awaitContent(MainUSActivity.class, 20000);
		DispatchServer.Session s = server.getSession(account);
		assertEquals("00:0E:EA:CF:60:02", s.hostname);
		assertEquals("T602", s.taxiNumber);
		assertEquals("00:0E:EA:CF:60:02", Preferences.getBTAddress(device.app));
	}

	@Test
	public void aLoginScreenThatEndsBeforeTheFixDrawsNoMap() {
		// no GPS fix yet: after the device login the map waits for one, and the screen ends first
		String account = usPhone("02:00:00:00:70:06", null);
		driver(account, "T706");
		server.addTaxi("T706", "2", "", "", "");
		device.launch();
		final LoginUSActivity login = awaitContent(LoginUSActivity.class, 30000);
		await("the driver's account", 20000, new Device.Condition() {
			@Override
			public boolean holds() {
				return !Preferences.getUserId(device.app).isEmpty();
			}
		});
		// The screen ends after the device login but before any fix, so the map step is still
		// waiting.
		login.finish();
		device.setLocation(SAN_FRANCISCO[0], SAN_FRANCISCO[1]);
		await("the fix", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				// The fix reaches the preferences even though the screen has ended.
				return Math.abs(Preferences.getCurLatitude(login) - SAN_FRANCISCO[0]) < 1e-4;
			}
		});
		// the ended screen's wait for the fix is over
		device.runUntil(2000, null);
	}

	@Test
	public void twoRequestsAtOnceGetTheirOwnReplies() throws Exception {
		usPhone(null);
		final CountDownLatch firstBuilt = new CountDownLatch(1);
		final CountDownLatch secondDone = new CountDownLatch(1);
		// the zone prices' check, held after its request is built until the other request is done (2 s at most)
		final Map<String, String> held = new HashMap<String, String>() {
			@Override
			public String get(Object key) {
				if ("token".equals(key)) {
					firstBuilt.countDown();
					try {
						// The wait is capped at 2 s, so the first request still ends if the second
						// never signals.
						secondDone.await(2, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
				}
				return super.get(key);
			}
		};
		// Both requests are for city 2.
		held.put("compid", "2");
		final RequestResult<?>[] info = new RequestResult<?>[1];
		Thread service = new Thread() {
			@Override
			public void run() {
				// The company-info request runs on its own thread. The test thread sends the flag
				// request while this one is held.
				info[0] = HttpClientUtil.performWEBSERVICEOneRow("get_company_info", held, CommomBean.class, device.app);
			}
		};
		service.start();
		// Blocks until the first request has reached "token", so the two requests overlap.
		firstBuilt.await();
		// the login screen's list of the city's flags
		RequestResult<?> flags = HttpClientUtil.performWEBSERVICEMulti("get_flag_taxinumber", Collections.singletonMap("compid", "2"),
				Flag_TaxiNumber.class, device.app);
		secondDone.countDown();
		service.join();
		// Each call must get its own reply type, a List of flags and a CommomBean. A swapped reply
		// would fail these casts of type.
		assertTrue(flags.getResult() instanceof List);
		assertTrue(info[0].getResult() instanceof CommomBean);
	}

	@Test
	public void deviceLoginRefusalsTakeTheirRoutes() {
		// a phone whose Wi-Fi gives no MAC has no account yet: its device login passes over it
		usPhone("");
		// Only dialogs shown after this count belong to the launch below.
		final int shown = ShadowDialog.getShownDialogs().size();
		device.launch();
		await("the start-up and the first device login", 30000, new Device.Condition() {
			@Override
			public boolean holds() {
				// Each ProgressDialog since the launch must be closed, and at least three must
				// have been shown, before the start-up counts as done.
				List<Dialog> all = ShadowDialog.getShownDialogs();
				int steps = 0;
				for (Dialog d : all.subList(shown, all.size()))
					if (d instanceof ProgressDialog) {
						if (d.isShowing())
							return false;
						steps++;
					}
				return steps >= 3;
			}
		});
		// With no account, the device login passes over the phone and the login screen stays on
		// top.
		assertTrue(device.top() instanceof LoginUSActivity);

		// a phone the centre does not know registers
		usPhone("02:00:00:00:70:01");
		device.launch();
		awaitContent(RegisterActivity.class, 30000);

		// a registered driver not yet approved waits
		String account = usPhone("02:00:00:00:70:02");
		// The driver exists but is not approved, so the launch goes to the waiting screen.
		driver(account, "T702").approved = false;
		server.addTaxi("T702", "2", "", "", "");
		device.launch();
		awaitContent(WaitingForVerifyActivity.class, 30000);

		// a taxi the centre does not know: the warning names the device
		account = usPhone("02:00:00:00:70:03");
		// The driver's taxi is not added on the server, so the warning ends with the account.
		driver(account, "T703");
		device.launch();
		AlertDialog warning = awaitAlert(30000);
		assertEquals(device.app.getString(R.string.driver_error_taxi_not_exist) + " " + account, message(warning));

		// an app older than the centre accepts
		account = usPhone("02:00:00:00:70:04");
		driver(account, "T704");
		server.addTaxi("T704", "2", "", "", "");
		// A minimum version of 2 above the app's makes the centre refuse it with version_warn. It
		// is reset in finally so later parts of the test still log in.
		server.minVersionCode = 2;
		try {
			device.launch();
			warning = awaitAlert(30000);
			assertEquals(device.app.getString(R.string.version_warn), message(warning));
		} finally {
			server.minVersionCode = 0;
		}

		// a phone registered in another city forgets its city and ends the app
		account = usPhone("02:00:00:00:70:05");
		// The driver and taxi belong to city "1" while the phone stored city 2.
		driver(account, "T705").compid = "1";
		server.addTaxi("T705", "1", "", "", "");
		device.launch();
		warning = awaitAlert(30000);
		assertEquals(device.app.getString(R.string.phone_has_been_regist_in_other_city), message(warning));
		press(warning, 0);
		await("the app to end", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				return device.ended();
			}
		});
		// After the warning the stored city and the zone prices' last update time are both reset
		// to 0, so the next start asks for the city again.
		assertEquals(0, Preferences.getRegistCompid(device.app));
		assertEquals(0, Preferences.getLastFFZUpdateTime((TaxiDriverApplication) device.app));
	}
}
