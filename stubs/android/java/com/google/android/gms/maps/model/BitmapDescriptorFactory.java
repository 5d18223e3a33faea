/*
 * Stand-in for the Google Maps BitmapDescriptorFactory
 * (com.google.android.gms.maps.model.BitmapDescriptorFactory), which no reachable registry serves.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
