package com.sollanix.core.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

public class NetworkUtil {
	private static final String TAG = "NetworkUtil";

	/**
	 * Reads a CONNECTIVITY_ACTION broadcast: connected unless it carries EXTRA_NO_CONNECTIVITY
	 * true. An intent without that extra counts as connected; a null intent does not.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isConnected(Intent intent) {
		if (intent == null)
			return false;
		return !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
	}

	/**
	 * True when the active network is connected.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Switches mobile data through the hidden ConnectivityManager.setMobileDataEnabled, or on
	 * platforms without it (Android 5 and later) through TelephonyManager.setDataEnabled. A platform
	 * that refuses the caller leaves mobile data as it is (logged only). The intent is the one that
	 * led to the call and is only logged.
	 */
	public static void setMobileDataEnabled(Context context, Intent intent, boolean enabled) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Method method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
			method.setAccessible(true);
			method.invoke(cm, enabled);
			Log.d(TAG, "mobile data " + (enabled ? "on" : "off") + " after " + intent);
		} catch (NoSuchMethodException e) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				TelephonyManager.class.getMethod("setDataEnabled", boolean.class).invoke(tm, enabled);
				Log.d(TAG, "mobile data " + (enabled ? "on" : "off") + " after " + intent);
			} catch (Exception e2) {
				Log.w(TAG, "cannot switch mobile data: " + e2);
			}
		} catch (Exception e) {
			Log.w(TAG, "cannot switch mobile data: " + e);
		}
	}
}
