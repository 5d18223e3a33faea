package com.sollanix.phonetaxi;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sollanix.core.util.SystemUtil;
import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.start.Device;
import com.sollanix.stubs.DispatchServer;

import org.junit.Test;

public class LoginRoundTripTest extends AppTest {
	@Test
	public void shippedEditionLogsInADriverThatGoesOnlineInProsody() throws Exception {
		phone(Parameters.version_us, SAN_FRANCISCO);
		Preferences.setRegistCompid(device.app, 2);
		String account = SystemUtil.getWiFiMacAddress(device.app);
		DispatchServer.Driver driver = server.addDriver(account, "Ann Driver", "5550101", "T201", "2");
		server.addTaxi("T201", "2", "", "", "");
		driver.hasBankInfo = true;
		driver.readDocumentVersion = server.lastDocumentVersion;
		device.launch();
		final LoginUSActivity login = awaitScreen(LoginUSActivity.class, 30000);
		await("the login button and the zone prices", 60000, new Device.Condition() {
			@Override
			public boolean holds() {
				View button = login.findViewById(R.id.login);
				return button != null && button.getVisibility() == View.VISIBLE
						&& "UPDATED".equals(Preferences.getFFZStatus(login));
			}
		});
		click(R.id.login);
		awaitScreen(MainUSActivity.class, 30000);
		device.runUntil(30000, new Device.Condition() {
			@Override
			public boolean holds() {
				return server.xmpp().isAvailable(account);
			}
		});
		assertTrue(server.xmpp().isAvailable(account));
		assertTrue(server.getSession(account).online);
	}
}
