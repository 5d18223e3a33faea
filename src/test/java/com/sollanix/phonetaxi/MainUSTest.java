/*
 * Runs the US edition's main screen from end to end. onlineUS prepares a San Francisco phone for
 * company 2 with a seeded driver, waits until the US login screen has its zone prices, logs in and
 * returns the MainUSActivity. One test takes a dispatched order and checks its sounds. It then
 * makes the order sound fail, so that a pickup voice file already on the phone is played, and
 * finally logs out. The other test has the server cancel an advance booking, then pairs a meter
 * through the BT helper, once normally and once while its reconnect thread holds the helper.
 */
package com.sollanix.phonetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.sollanix.core.util.SystemUtil;
import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.helper.BTSerial;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.start.Device;
import com.sollanix.stubs.BtMeter;
import com.sollanix.stubs.DispatchServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The US main screen, through the US helpers. */
public class MainUSTest extends AppTest {
	/**
	 * The account is the driver's key at the server. Login is clicked only after the button is
	 * visible and the FFZ status is "UPDATED".
	 */
	private MainActivity onlineUS(String account) {
		phone(Parameters.version_us, SAN_FRANCISCO);
		Preferences.setRegistCompid(device.app, 2);
		seed(server.addDriver(account, "Ann Driver", "5550101", "T301", "2"), "T301", "", "2");
		device.launch();
		final LoginUSActivity login = awaitScreen(LoginUSActivity.class, 30000);
		await("the login button and the zone prices", 60000, new Device.Condition() {
			@Override
			public boolean holds() {
				return visible(login, R.id.login) && "UPDATED".equals(Preferences.getFFZStatus(login));
			}
		});
		click(R.id.login);
		return online(MainUSActivity.class, account);
	}

	@Test
	public void orderIsDispatchedAcceptedAndLogoutReturnsToTheUSLogin() throws Exception {
		// The account is the WiFi MAC the app reads, so the server's driver record matches this
		// phone.
		String account = SystemUtil.getWiFiMacAddress(RuntimeEnvironment.getApplication());
		MainActivity main = onlineUS(account);
		assertTrue(main.findViewById(R.id.actionbar) != null);
		// A chat message sent before the order; together with the order, it should produce the
		// beep and ok sounds awaited below.
		server.xmpp().sendChat(account, false, 1.0);
		acceptDispatchedOrder(main, account);
		await("the chat and the ok sound", 30000, new Device.Condition() {
			@Override
			public boolean holds() {
				return played("" + R.raw.beep) > 0 && played("" + R.raw.ok) > 0;
			}
		});
		assertEquals("the chat, beep and prompt players", 3, device.playersHeld());
		// The order sound cannot be made, and the next order has no destination and a pickup voice
		// the phone keeps from before: that voice plays, twice.
		ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://" + device.app.getPackageName() + "/" + R.raw.ordercoming),
				new IOException("no sound"));
		// next is one past the highest existing order id: ids 1 and 2 give 3 and the voice name
		// "o3_pickup.mp3". The test expects newOrder to use that id.
		int next = 0;
		for (DispatchServer.Order o : server.getOrders())
			next = Math.max(next, o.id + 1);
		final String voice = "o" + next + "_pickup.mp3";
		// One second of silent MP3 is written where the app keeps order voices, under external
		// storage at Taxidriver/Media/TaxiAudio.
		Files.write(new File(Environment.getExternalStorageDirectory(), "Taxidriver/Media/TaxiAudio/" + voice).toPath(),
				DispatchServer.silentMp3(1.0));
		// No destination, fare "15", addressed to this account.
		server.newOrder("9 Bay St", 37.80, -122.41, null, null, null, "15", account);
		await("the kept pickup voice twice", 30000, new Device.Condition() {
			@Override
			public boolean holds() {
				// Exactly two plays; a third would keep the await from holding.
				return played(voice) == 2;
			}
		});
		click(R.id.logout);
		awaitScreen(LoginUSActivity.class, 30000);
	}

	@Test
	public void advanceBookingCancelledByTheServerIsToldToTheDriver() {
		String account = SystemUtil.getWiFiMacAddress(RuntimeEnvironment.getApplication());
		final MainActivity main = onlineUS(account);
		// The pickup time is one hour ahead, in seconds: currentTimeMillis() / 1000 + 3600.
		DispatchServer.Order order = server.newAdvancedOrder("3 Market St", 37.79, -122.40, "Airport", 37.62, -122.38,
				"40", System.currentTimeMillis() / 1000 + 3600, account);
		server.cancelOrder(order.id);
		final String cancelled = device.app.getString(R.string.canceledadvancedordertoyou);
		await("the cancellation notice", 30000, new Device.Condition() {
			@Override
			public boolean holds() {
				// The null and showing checks come first, because shownText dereferences the
				// latest dialog without a check.
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
						&& shownText().contains(cancelled);
			}
		});
		assertTrue(shownText().contains("3 Market St"));

		// The driver pairs the taxi's meter; it replaces one paired before, now out of range.
		final BtMeter meter = new BtMeter("linvor", "00:11:22:33:44:77").install();
		try {
			// The activity's btSerialHelper is read through reflection so the pick list can be
			// opened directly.
			final BTSerial helper = ReflectionHelpers.getField(main, "btSerialHelper");
			helper.showBTOptions(false);
			AlertDialog pick = awaitDialog(R.string.select_bt, 10000);
			// A different address is saved after the list shows and before the pick, so choosing
			// the meter must overwrite it.
			Preferences.saveBTAddress(main, "00:11:22:33:44:00");
			press(pick, 0);
			await("the meter connected", 10000, new Device.Condition() {
				@Override
				public boolean holds() {
					// Connected exactly once, and the stored address is replaced by this meter's
					// address.
					return meter.getConnections() == 1 && meter.getAddress().equals(Preferences.getBTAddress(main));
				}
			});
			// Pairing again while the reconnect thread connects (it holds the helper) does not hold
			// up the screen.
			helper.showBTOptions(false);
			pick = awaitDialog(R.string.select_bt, 10000);
			pressWhileTheHelperConnects(helper, pick);
		} finally {
			meter.stop();
		}
	}

	/**
	 * Reads android.R.id.message from the latest dialog, and gives "" when that dialog has no such
	 * view. A dialog must already exist.
	 */
	private static String shownText() {
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		return message == null ? "" : message.getText().toString();
	}
}
