/*
 * Stand-in for the Baidu map SDK's SupportMapFragment (com.baidu.mapapi.map.SupportMapFragment),
 * which no reachable registry serves. A support-v4 Fragment showing a blank MapView, whose
 * BaiduMap keeps the overlays and map status without drawing a map.
 */
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final BaiduMap mMap = new BaiduMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new MapView(getActivity());
	}

	public BaiduMap getBaiduMap() {
		return mMap;
	}
}
