/*
 * Stand-in for the Baidu map SDK's MapView (com.baidu.mapapi.map.MapView), which no reachable
 * registry serves. A blank view.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.View;

public class MapView extends View {
	public MapView(Context context) {
		super(context);
	}
}
