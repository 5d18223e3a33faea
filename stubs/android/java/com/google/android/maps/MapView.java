/*
 * Stand-in for the old Google Maps add-on's MapView (com.google.android.maps.MapView), which no
 * reachable registry serves. A blank view.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
