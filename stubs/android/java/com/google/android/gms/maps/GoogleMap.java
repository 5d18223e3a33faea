/*
 * Stand-in for the Google Maps GoogleMap (com.google.android.gms.maps.GoogleMap), which no
 * reachable registry serves. Keeps the camera (target and zoom) and the markers; draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	private LatLng mTarget = new LatLng(0, 0);
	private float mZoom = 2f;
	private final List<Marker> mMarkers = new ArrayList<Marker>();

	GoogleMap() {
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			mTarget = update.target;
		}
		if (update.zoom != null) {
			mZoom = update.zoom.floatValue();
		}
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(mTarget, mZoom);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition());
		mMarkers.add(marker);
		return marker;
	}

	/** Removes every marker. */
	public void clear() {
		mMarkers.clear();
	}
}
