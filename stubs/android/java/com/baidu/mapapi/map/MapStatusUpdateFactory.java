/*
 * Stand-in for the Baidu map SDK's MapStatusUpdateFactory
 * (com.baidu.mapapi.map.MapStatusUpdateFactory), which no reachable registry serves.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdateFactory {
	private MapStatusUpdateFactory() {
	}

	public static MapStatusUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new MapStatusUpdate(latLng, zoom);
	}
}
