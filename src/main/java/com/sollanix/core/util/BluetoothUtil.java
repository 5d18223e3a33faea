package com.sollanix.core.util;

import android.bluetooth.BluetoothAdapter;

public class BluetoothUtil {

	/**
	 * The device's adapter, or null when it has no Bluetooth.
	 */
	@SuppressWarnings("deprecation")
	public static BluetoothAdapter getDefaultAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * False for a null adapter.
	 */
	public static boolean isEnabled(BluetoothAdapter adapter) {
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Turns the radio on or off; does nothing for a null adapter or when it is already so.
	 */
	@SuppressWarnings("deprecation")
	public static void setBluetoothEnabled(BluetoothAdapter adapter, boolean enabled) {
		if (adapter == null || adapter.isEnabled() == enabled)
			return;
		try {
			if (enabled)
				adapter.enable();
			else
				adapter.disable();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
}
