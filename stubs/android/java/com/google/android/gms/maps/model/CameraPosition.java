/*
 * Stand-in for the Google Maps CameraPosition (com.google.android.gms.maps.model.CameraPosition),
 * which no reachable registry serves. Where the camera looks and its zoom.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
