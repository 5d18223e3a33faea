package com.sollanix.phonetaxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.start.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@After
	public void shippedEdition() {
		Parameters.current_version = Parameters.version_us;
	}

	@Test
	public void launcherHandsOverToTheEditionsLoginScreen() {
		Parameters.current_version = Parameters.version_macao;
		Device device = new Device(null);
		device.launch();
		assertEquals(LoginActivity.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
	}
}
