/*
 * Stand-in for the Baidu map SDK's BaiduMap (com.baidu.mapapi.map.BaiduMap), which no reachable
 * registry serves. Keeps the overlays and the map status (centre and zoom); draws nothing.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import java.util.ArrayList;
import java.util.List;

public final class BaiduMap {
	private final List<OverlayOptions> mOverlays = new ArrayList<OverlayOptions>();
	private LatLng mTarget;
	private float mZoom;

	BaiduMap() {
	}

	/** Removes every overlay. */
	public void clear() {
		mOverlays.clear();
	}

	public void addOverlay(OverlayOptions options) {
		mOverlays.add(options);
	}

	public void setMapStatus(MapStatusUpdate update) {
		mTarget = update.target;
		mZoom = update.zoom;
	}
}
