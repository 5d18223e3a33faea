/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil,
 * which no reachable registry serves. The stand-in maps (com.google.android.gms.maps) always
 * work, so the services count as present.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
