/*
 * Stand-in for the Google Maps SupportMapFragment (com.google.android.gms.maps.SupportMapFragment),
 * which no reachable registry serves. A support-v4 Fragment showing a blank view, whose
 * GoogleMap keeps the markers and camera state without drawing a map.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap mMap = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}

	public GoogleMap getMap() {
		return mMap;
	}
}
