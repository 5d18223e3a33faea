/*
 * Robolectric tests for a driver who is registered but not yet approved. waitForApproval puts an
 * unapproved driver, keyed by the device's WiFi MAC address, on the fake dispatch server, then
 * launches the phone. It waits until the waiting screen is up and has polled
 * check_account_is_approved for that account. Each test then approves the account and expects the
 * login screen to show its login button. With the waiting screen on top, no notification is
 * expected; with the login screen on top instead, a notification must appear and tapping it must
 * lead to login.
 */
package com.sollanix.phonetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.sollanix.core.util.SystemUtil;
import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.start.Device;
import com.sollanix.stubs.DispatchServer;

import org.junit.Test;

/** A registered driver not yet approved: the US login's not-approved route and CheckApprovedService. */
public class WaitingForVerifyTest extends AppTest {
	/**
	 * Set by waitForApproval; the tests pass it to server.approve afterwards.
	 */
	private String account;

	@Test
	public void theWaitingScreenMovesOnToLoginOnceApproved() {
		WaitingForVerifyActivity waiting = waitForApproval();
		server.approve(account);
		awaitLoggedIn(awaitOpened(LoginUSActivity.class, waiting, 15000));
		// An approval seen while the waiting screen is on top moves on directly, so it posts no
		// notification.
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void anApprovalWhileTheWaitingScreenIsNotOnTopIsNotified() throws Exception {
		// approved between two polls, while Next has opened the login screen on top
		waitForApproval();
		server.approve(account);
		click(R.id.next_button);
		LoginUSActivity login = (LoginUSActivity) device.top();
		await("the approval notification", 15000, new Device.Condition() {
			@Override
			public boolean holds() {
				return !notifications().isEmpty();
			}
		});
		Notification n = notifications().get(0);
		// The notification is recognised by its title, the approved_sub string.
		assertEquals(device.app.getString(R.string.approved_sub), n.extras.getString(Notification.EXTRA_TITLE));
		n.contentIntent.send();
		awaitLoggedIn(awaitOpened(LoginUSActivity.class, login, 5000));
	}

	/** The approved driver's login goes through: the login screen offers going online. */
	private void awaitLoggedIn(final LoginUSActivity login) {
		await("the login", 30000, new Device.Condition() {
			@Override
			public boolean holds() {
				View button = login.findViewById(R.id.login);
				// The button can be missing or hidden until the login finishes, so both cases
				// count as not yet logged in.
				return button != null && button.getVisibility() == View.VISIBLE;
			}
		});
	}

	/** Launches a phone whose driver is registered but not approved; returns the waiting screen once it polls. */
	private WaitingForVerifyActivity waitForApproval() {
		phone(Parameters.version_us, SAN_FRANCISCO);
		Preferences.setRegistCompid(device.app, 2);
		account = SystemUtil.getWiFiMacAddress(device.app);
		DispatchServer.Driver d = server.addDriver(account, "Dee Driver", "+15550601", "T601", "2");
		d.approved = false;
		d.hasBankInfo = true;
		d.readDocumentVersion = server.lastDocumentVersion;
		server.addTaxi("T601", "2", "", "", "");
		// The call count is taken before launch, so only polls made by this launch satisfy the
		// wait.
		final int calls = server.getCalls().size();
		device.launch();
		WaitingForVerifyActivity waiting = awaitScreen(WaitingForVerifyActivity.class, 30000);
		await("check_account_is_approved", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				for (String c : server.getCalls().subList(calls, server.getCalls().size()))
					if (c.startsWith("check_account_is_approved {accountid=" + account))
						return true;
				return false;
			}
		});
		return waiting;
	}

	private java.util.List<Notification> notifications() {
		// Reads the notifications through Robolectric's shadow of the NotificationManager.
		return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
