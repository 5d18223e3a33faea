/*
 * Stand-in for the Google Maps MarkerOptions (com.google.android.gms.maps.model.MarkerOptions),
 * which no reachable registry serves. Where a marker goes.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	private LatLng mPosition;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}
}
