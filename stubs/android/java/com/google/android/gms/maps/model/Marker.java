/*
 * Stand-in for the Google Maps Marker (com.google.android.gms.maps.model.Marker), which no
 * reachable registry serves. Keeps its position and icon.
 */
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng mPosition;
	private BitmapDescriptor mIcon;

	public Marker(LatLng position) {
		mPosition = position;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
	}
}
