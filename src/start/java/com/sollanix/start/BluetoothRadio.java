package com.sollanix.start;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The phone's Bluetooth adapter for the Device: as on a phone, a discovery does not start while
 * the radio is off (Robolectric starts one whatever the radio's state).
 */
@Implements(value = BluetoothAdapter.class, isInAndroidSdk = false)
public class BluetoothRadio extends ShadowBluetoothAdapter {
	@Implementation
	protected boolean startDiscovery() {
		return isEnabled() && super.startDiscovery();
	}
}
