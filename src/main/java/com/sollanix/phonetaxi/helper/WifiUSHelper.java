package com.sollanix.phonetaxi.helper;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.sollanix.phonetaxi.communication.Parameters;

import java.util.List;

/**
 * The Wi-Fi side of a TaxiBoxx flag controller: the box is an access point named
 * Parameters.taxiboxx_SSID (WPA key Parameters.taxiboxx_key). The state is read when the helper
 * is made and again on refreshWifiInfo.
 */
@SuppressWarnings("deprecation")
public class WifiUSHelper {
	private static final String TAG = "WifiUSHelper";
	private WifiManager wifiManager;
	private WifiInfo wifiInfo;
	private List<ScanResult> scanResults;

	public WifiUSHelper(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		refreshWifiInfo();
	}

	/**
	 * Reads the current connection and the last scan results again.
	 */
	public void refreshWifiInfo() {
		wifiInfo = wifiManager.getConnectionInfo();
		try {
			scanResults = wifiManager.getScanResults();
		} catch (SecurityException e) {
			scanResults = null;
		}
	}

	/**
	 * True when the taxi's flag is a TaxiBoxx: connected to it, or its network was seen in the
	 * last scan.
	 */
	public boolean isWiFiflag() {
		if (isWiFiTaxiBoxx())
			return true;
		if (scanResults != null)
			for (ScanResult result : scanResults)
				if (isTaxiBoxx(result.SSID))
					return true;
		return false;
	}

	/**
	 * True when Wi-Fi is connected to the TaxiBoxx network.
	 */
	public boolean isWiFiTaxiBoxx() {
		return wifiManager.isWifiEnabled() && wifiInfo != null && isTaxiBoxx(wifiInfo.getSSID());
	}

	/**
	 * The access point's MAC in upper case, e.g. "00:11:22:AA:BB:CC" (the form getid.sh gives);
	 * null when not connected.
	 */
	public String getBSSID() {
		if (wifiInfo == null || wifiInfo.getBSSID() == null)
			return null;
		return wifiInfo.getBSSID().toUpperCase();
	}

	/**
	 * Turns Wi-Fi on and asks it to join the TaxiBoxx network, adding its WPA configuration when
	 * missing. Returns at once; the outcome comes as a CONNECTIVITY_CHANGE broadcast.
	 */
	public void connectTaxiboxx() {
		try {
			if (!wifiManager.isWifiEnabled())
				wifiManager.setWifiEnabled(true);
			String ssid = "\"" + Parameters.taxiboxx_SSID + "\"";
			int netId = -1;
			List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
			if (configs != null)
				for (WifiConfiguration config : configs)
					if (ssid.equals(config.SSID)) {
						netId = config.networkId;
						break;
					}
			if (netId == -1) {
				WifiConfiguration config = new WifiConfiguration();
				config.SSID = ssid;
				config.preSharedKey = "\"" + Parameters.taxiboxx_key + "\"";
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				netId = wifiManager.addNetwork(config);
			}
			if (netId == -1) {
				Log.e(TAG, "TaxiBoxx network could not be added");
				return;
			}
			wifiManager.enableNetwork(netId, true);
			wifiManager.reconnect();
		} catch (SecurityException e) {
			Log.e(TAG, "no right to change Wi-Fi: " + e);
		}
	}

	private boolean isTaxiBoxx(String ssid) {
		return ssid != null && ssid.replace("\"", "").equalsIgnoreCase(Parameters.taxiboxx_SSID);
	}
}
