/*
 * Stand-in for the Google Maps BitmapDescriptor (com.google.android.gms.maps.model.BitmapDescriptor),
 * which no reachable registry serves. Names the drawable resource of a marker icon.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
