/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult, which no
 * reachable registry serves. Only the SUCCESS code the app compares against.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
