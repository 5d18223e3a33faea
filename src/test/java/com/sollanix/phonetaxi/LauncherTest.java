/*
 * Checks where the launcher leads for each edition on a bare Device with no dispatch server: Macao
 * hands over to LoginActivity, and the US edition offers a city choice that preselects the city of
 * a fix arriving after the screen is up.
 */
package com.sollanix.phonetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Spinner;

import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.start.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * The edition is a static field, so each test sets it back to the US edition for the tests
	 * after it.
	 */
	@After
	public void shippedEdition() {
		Parameters.current_version = Parameters.version_us;
	}

	@Test
	public void launcherHandsOverToTheEditionsLoginScreen() {
		Parameters.current_version = Parameters.version_macao;
		Device device = new Device(null);
		device.launch();
		// Only the next started intent is read; the login screen itself never runs here.
		assertEquals(LoginActivity.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theUsCityChoiceWaitsForTheFixWithoutHoldingTheScreen() {
		Parameters.current_version = Parameters.version_us;
		final Device device = new Device(null);
		try {
			device.launch();
			// the fix comes once the screen is up: the city it is in is preselected
			device.setLocation(37.7750, -122.4183);
			// The dialog holding the compid spinner is the city choice; the device is stepped
			// until it shows, for up to 20 s.
			assertTrue(device.runUntil(20000, new Device.Condition() {
				@Override
				public boolean holds() {
					Dialog d = ShadowDialog.getLatestDialog();
					return d != null && d.isShowing() && d.findViewById(R.id.compid) != null;
				}
			}));
			Spinner city = (Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.compid);
			assertEquals(device.app.getString(R.string.sf), city.getSelectedItem());
		} finally {
			device.shutdown();
		}
	}
}
