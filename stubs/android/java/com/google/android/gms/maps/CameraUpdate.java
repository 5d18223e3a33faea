/*
 * Stand-in for the Google Maps CameraUpdate (com.google.android.gms.maps.CameraUpdate), which no
 * reachable registry serves. A new camera target and, if given, a new zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;
	/** null keeps the current zoom. */
	final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
