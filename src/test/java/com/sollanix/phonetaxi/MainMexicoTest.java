package com.sollanix.phonetaxi;

import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.stubs.BtMeter;

import org.junit.Test;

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
		acceptDispatchedOrder(main, "3001");
		click(R.id.logout);
		awaitScreen(LoginMexicoActivity.class, 30000);
	}
}
