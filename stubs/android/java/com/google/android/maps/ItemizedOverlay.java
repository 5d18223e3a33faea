/*
 * Stand-in for the old Google Maps add-on's ItemizedOverlay (com.google.android.maps.ItemizedOverlay),
 * which no reachable registry serves. Written from its only caller (wrapper/MyItemizedOverlay):
 * populate() re-reads the subclass's items through size() and createItem(). The stand-in MapView
 * is blank and has no projection, so draw() places nothing, and a tap is not handled (false).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> {
	private final Drawable mDefaultMarker;
	private List<Item> mItems = new ArrayList<Item>();
	private int mLastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Sets the drawable's bounds so that its bottom centre is at (0, 0). */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		drawable.setBounds(-w / 2, -h, w - w / 2, 0);
		return drawable;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		List<Item> items = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
		mItems = items;
	}

	/** The index of the last focused (tapped) item, -1 for none. */
	protected void setLastFocusedIndex(int i) {
		mLastFocusedIndex = i;
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	protected boolean onTap(int index) {
		return false;
	}
}
