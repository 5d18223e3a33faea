package com.sollanix.phonetaxi;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.sollanix.core.util.SystemUtil;
import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.start.Device;
import com.sollanix.stubs.DispatchServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The US main screen, through the US helpers. */
public class MainUSTest extends AppTest {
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
	public void orderIsDispatchedAcceptedAndLogoutReturnsToTheUSLogin() {
		String account = SystemUtil.getWiFiMacAddress(RuntimeEnvironment.getApplication());
		MainActivity main = onlineUS(account);
		assertTrue(main.findViewById(R.id.actionbar) != null);
		acceptDispatchedOrder(main, account);
		click(R.id.logout);
		awaitScreen(LoginUSActivity.class, 30000);
	}

	@Test
	public void advanceBookingCancelledByTheServerIsToldToTheDriver() {
		String account = SystemUtil.getWiFiMacAddress(RuntimeEnvironment.getApplication());
		onlineUS(account);
		DispatchServer.Order order = server.newAdvancedOrder("3 Market St", 37.79, -122.40, "Airport", 37.62, -122.38,
				"40", System.currentTimeMillis() / 1000 + 3600, account);
		server.cancelOrder(order.id);
		final String cancelled = device.app.getString(R.string.canceledadvancedordertoyou);
		await("the cancellation notice", 30000, new Device.Condition() {
			@Override
			public boolean holds() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
						&& shownText().contains(cancelled);
			}
		});
		assertTrue(shownText().contains("3 Market St"));
	}

	private static String shownText() {
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		return message == null ? "" : message.getText().toString();
	}
}
