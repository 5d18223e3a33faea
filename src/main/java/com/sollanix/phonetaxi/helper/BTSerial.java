package com.sollanix.phonetaxi.helper;

/**
 * What the main screen asks of the Bluetooth flag reader; each edition has its own.
 */
public interface BTSerial {
	void start();

	void showBTOptions(boolean auto);

	void connect(boolean auto);

	void onDestroy();
}
