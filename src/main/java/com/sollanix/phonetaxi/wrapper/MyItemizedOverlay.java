package com.sollanix.phonetaxi.wrapper;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private static final String TAG="MyItemizedOverlay";

	private ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
	
	public MyItemizedOverlay(Drawable marker) {
		// The marker is anchored at its bottom centre, so the pin tip marks the point.
		super(boundCenterBottom(marker));
		populate();
	}

	@Override
	protected OverlayItem createItem(int index) {

		return overlayItems.get(index);
	}

	@Override
	public int size() {
		return overlayItems.size();
	}

	public void removeoveritem(OverlayItem overlayItem){
		overlayItems.remove(overlayItem);
		// populate() must follow every change so the overlay re-reads size() and createItem(); a
		// focused index may now lie past the end, so the focus is cleared first.
		setLastFocusedIndex(-1);
		populate();
	}
	public void removealloveritem(){
		overlayItems = new ArrayList<OverlayItem>();
		setLastFocusedIndex(-1);
		populate();
	}
	public void addoveritem(OverlayItem overlayItem) {
		overlayItems.add(overlayItem);		
		populate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
	}

	@Override
	protected boolean onTap(int index) {
		return super.onTap(index);
	}

}
