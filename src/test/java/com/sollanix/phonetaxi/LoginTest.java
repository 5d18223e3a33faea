/*
 * Runs full logins against the test dispatch server through the keypad screens and the auto login.
 * A Macao phone bound to an account by its Bluetooth MAC takes over a session another phone holds;
 * a Macao keypad login through a TaxiBoxx box on Wi-Fi first shows the unknown-account error; both
 * editions end the app only on the server's ten-digit exit password; and a Mexico login pairs with
 * the taxi's Bluetooth meter. Each test then checks the server session, Preferences or the screen
 * shown.
 */
package com.sollanix.phonetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.service.NetworkService;
import com.sollanix.start.Device;
import com.sollanix.stubs.BtMeter;
import com.sollanix.stubs.DispatchServer;
import com.sollanix.stubs.TaxiBoxx;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

/** Start-up, login and exit of the Macao (LoginActivity) and Mexico (LoginMexicoActivity) editions. */
public class LoginTest extends AppTest {

	/** Another phone logs the account in, as the Macao app does: UserloginChk_new with that phone's id. */
	private static void loggedInElsewhere(String account, String phoneId) throws Exception {
		// Calls the server's login endpoint directly over HTTPS, as a second phone would, so the
		// account's session starts out held by phoneId; the body is read to the end before
		// closing.
		InputStream in = new URL("https://127.0.0.1/taxiapp/trunk/index.php/driver/webservice_driver_android/"
				+ "UserloginChk_new?account_id=" + account + "&hostname=" + phoneId).openStream();
		in.readAllBytes();
		in.close();
	}

	private void type(String digits) {
		// Each character c presses the keypad button whose id name is num followed by c, so only
		// digits are expected.
		for (char c : digits.toCharArray())
			click(device.top().getResources().getIdentifier("num" + c, "id", device.app.getPackageName()));
	}

	@Test
	public void macaoPhoneLogsItsDefaultDriverInAfterTheAlreadyLoggedInCountdown() throws Exception {
		phone(Parameters.version_macao, MACAO);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		server.addDriver("3101", "Chan Driver", "66001", "M-3101", "1");
		server.addTaxi("M-3101", "1", "", "", "");
		// The account is bound both to this phone's MAC and to a second address, which then holds
		// the session.
		server.addDevice(Device.BLUETOOTH_MAC, "3101");
		server.addDevice("B0:00:00:00:00:01", "3101");
		loggedInElsewhere("3101", "B0:00:00:00:00:01");
		// Last order 501 is stored so the test can check that it travels with the login call.
		Preferences.setLastOrderStatus((TaxiDriverApplication) device.app, 501, true, true);
		device.launch();
		AlertDialog asked = awaitAlert(30000);
		final TextView count = (TextView) asked.findViewById(R.id.showaccounttime);
		// Waits for the countdown text to read a number under 20; the dialog must still be up at
		// that point.
		await("the countdown", 3000, new Device.Condition() {
			@Override
			public boolean holds() {
				return count.getText().length() > 0 && Integer.parseInt(count.getText().toString()) < 20;
			}
		});
		assertTrue(asked.isShowing());
		press(asked, 0);
		awaitContent(MainActivity.class, 20000);
		// The session's hostname has moved from the other phone's address to this phone's MAC.
		assertEquals(Device.BLUETOOTH_MAC, server.getSession("3101").hostname);
		assertEquals(Device.BLUETOOTH_MAC, Preferences.getMac(device.app));
		assertEquals("3101", Preferences.getAccountID(device.app));
		assertTrue(server.getCalls().toString().contains("last_order_id=501"));
		assertNotNull(device.service(NetworkService.class));
		await("the driver online in prosody", 15000, new Device.Condition() {
			@Override
			public boolean holds() {
				return server.xmpp().isAvailable("3101");
			}
		});
	}

	@Test
	public void macaoKeypadLoginThroughTheTaxiBoxxBoxAfterAnUnknownAccount() throws Exception {
		TaxiBoxx box = new TaxiBoxx().start();
		try {
			phone(Parameters.version_macao, MACAO);
			Preferences.setTaxiboxxIP(device.app, box.address());
			// The access point's BSSID is given in lower case, while taxi M-3201 lists the same
			// address in upper case as its meter.
			joinWifi(Parameters.taxiboxx_SSID, "00:11:22:aa:bb:cc");
			server.addDriver("3202", "Lei Driver", "66002", "M-3202", "1");
			server.addTaxi("M-3201", "1", "00:11:22:AA:BB:CC", "T", "TaxiBoxx");
			device.launch();
			Activity login = awaitContent(LoginActivity.class, 30000);
			View button = login.findViewById(R.id.login);
			TextView entered = (TextView) login.findViewById(R.id.accountid);
			// The login button starts disabled and is disabled again once clear empties the entry.
			assertFalse(button.isEnabled());
			type("77");
			assertEquals("77", entered.getText().toString());
			click(R.id.clear);
			assertFalse(button.isEnabled());
			type("3999");
			click(R.id.login);
			final View error = login.findViewById(R.id.ll_login_error);
			await("the login error", 10000, new Device.Condition() {
				@Override
				public boolean holds() {
					return error.getVisibility() == View.VISIBLE;
				}
			});
			assertEquals(login.getString(R.string.driver_error_incorrect_credentials_new),
					((TextView) login.findViewById(R.id.login_error)).getText().toString());
			click(R.id.clear);
			type("3202");
			click(R.id.login);
			awaitContent(MainActivity.class, 20000);
			DispatchServer.Session s = server.getSession("3202");
			// The session takes the box's address in upper case and the box's taxi M-3201, not
			// M-3202 given with the driver.
			assertEquals("00:11:22:AA:BB:CC", s.hostname);
			assertEquals("M-3201", s.taxiNumber);
			assertEquals("00:11:22:AA:BB:CC", Preferences.getTaxiboxx_mac(device.app));
		} finally {
			box.stop();
		}
	}

	@Test
	public void exitTakesTheTenDigitPasswordInMacaoAndMexico() {
		// Entering this password in place of an account id ends the app.
		server.setExitPassword("", "2468013579");
		for (int edition : new int[] { Parameters.version_macao, Parameters.version_mexico }) {
			if (device != null)
				device.shutdown();
			phone(edition, edition == Parameters.version_macao ? MACAO : TIJUANA);
			// Bluetooth stays off: the driver refused to have it switched on three times
			Preferences.saveBTSettingTimes(device.app, 2);
			device.launch();
			Class<? extends Activity> login = edition == Parameters.version_macao ? LoginActivity.class : LoginMexicoActivity.class;
			awaitContent(login, 30000);
			// Toasts are counted before the attempt so the wait needs a new one, not one left from
			// an earlier pass.
			final int toasts = ShadowToast.shownToastCount();
			type("1234567890");
			click(R.id.login);
			await("the refusal", 10000, new Device.Condition() {
				@Override
				public boolean holds() {
					return ShadowToast.shownToastCount() > toasts;
				}
			});
			// A ten-digit entry that is not the exit password is refused and the app keeps
			// running.
			assertEquals("Password is invalid!", ShadowToast.getTextOfLatestToast());
			assertFalse(device.ended());
			// an account with Bluetooth off: Macao has no device id to log in with, Mexico finds no meter
			click(R.id.clear);
			type("3101");
			click(R.id.login);
			if (edition == Parameters.version_mexico) {
				assertEquals(device.top().getString(R.string.login_taxi_warning_without_taxinumber),
						String.valueOf(shadowOf(awaitAlert(10000)).getMessage()));
			} else {
				// Macao shows no alert in this case; the wait is for every progress dialog to
				// close.
				await("the login to give up", 10000, new Device.Condition() {
					@Override
					public boolean holds() {
						for (Dialog d : ShadowDialog.getShownDialogs())
							if (d instanceof ProgressDialog && d.isShowing())
								return false;
						return true;
					}
				});
			}
			assertFalse(device.ended());
			click(R.id.clear);
			type("2468013579");
			click(R.id.login);
			await("the app to end", 10000, new Device.Condition() {
				@Override
				public boolean holds() {
					return device.ended();
				}
			});
		}
	}

	@Test
	public void mexicoKeypadLoginFindsTheTaxisMeterThenOpensTheMainScreen() {
		phone(Parameters.version_mexico, TIJUANA);
		// The meter named linvor answers at the address taxi MX-51 lists as its meter.
		BtMeter meter = new BtMeter("linvor", "00:0E:EA:CF:50:01").install();
		try {
			server.addDriver("5101", "Juan Driver", "6641001", "MX-51", "5");
			server.addTaxi("MX-51", "5", "00:0E:EA:CF:50:01", "F", "linvor");
			device.launch();
			awaitContent(LoginMexicoActivity.class, 30000);
			type("5101");
			click(R.id.login);
			awaitContent(MainMexicoActivity.class, 20000);
			DispatchServer.Session s = server.getSession("5101");
			// The meter's address becomes the session's hostname and is kept as the phone's
			// Bluetooth address.
			assertEquals("00:0E:EA:CF:50:01", s.hostname);
			assertEquals("MX-51", s.taxiNumber);
			assertTrue(s.online);
			assertEquals("00:0E:EA:CF:50:01", Preferences.getBTAddress(device.app));
		} finally {
			meter.stop();
		}
	}
}
