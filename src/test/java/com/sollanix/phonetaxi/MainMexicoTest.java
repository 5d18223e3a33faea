package com.sollanix.phonetaxi;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;

import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.helper.BTSerial;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.stubs.BtMeter;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The Mexico main screen, through the Mexico helpers. */
public class MainMexicoTest extends AppTest {
	private static final String METER = "00:11:22:33:44:66";

	@Test
	public void orderIsDispatchedAcceptedAndLogoutReturnsToTheMexicoLogin() {
		phone(Parameters.version_mexico, TIJUANA);
		new BtMeter("linvor", METER).install();
		// What the driver's last login stored: the account and the taxi's flag meter.
		Preferences.setAccountID(device.app, "3001");
		Preferences.saveBTAddress(device.app, METER);
		seed(server.addDriver("3001", "Luis Driver", "5550102", "M301", "5"), "M301", METER, "5");
		device.launch();
		// The login screen logs the stored account in by itself.
		MainActivity main = online(MainMexicoActivity.class, "3001");
		// Pairing again while the reconnect thread connects (it holds the helper) does not hold
		// up the screen.
		final BTSerial helper = ReflectionHelpers.getField(main, "btSerialHelper");
		helper.showBTOptions(false);
		AlertDialog pick = awaitDialog(R.string.select_bt, 10000);
		new Thread() {
			@Override
			public void run() {
				synchronized (helper) {
					SystemClock.sleep(5000);
				}
			}
		}.start();
		SystemClock.sleep(100);
		long start = System.currentTimeMillis();
		press(pick, 0);
		assertTrue("the screen waited for the connect", System.currentTimeMillis() - start < 2500);
		acceptDispatchedOrder(main, "3001");
		click(R.id.logout);
		awaitScreen(LoginMexicoActivity.class, 30000);
	}
}
