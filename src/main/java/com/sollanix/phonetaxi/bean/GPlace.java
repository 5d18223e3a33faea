package com.sollanix.phonetaxi.bean;

import com.google.api.client.util.Key;
import com.sollanix.phonetaxi.util.MapUtils;

/**
 * One element of a Places search reply's "results"; its details are fetched on demand through
 * the MapUtils that found it.
 */
public class GPlace {

	@Key
	private String name;
	@Key
	private String reference;
	@Key
	private String vicinity;
	@Key
	private Geometry geometry;

	private PlaceDetail placeDetail;
	private MapUtils mapUtils;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public void setMapUtils(MapUtils mapUtils) {
		this.mapUtils = mapUtils;
	}

	public PlaceDetail getPlaceDetail() {
		return placeDetail;
	}

	public void setPlaceDetail(PlaceDetail placeDetail) {
		this.placeDetail = placeDetail;
	}

	/**
	 * Fetches the details by reference through the MapUtils set before; stays null if that fails.
	 */
	public void setPlaceDetail() {
		if (mapUtils != null && reference != null)
			placeDetail = mapUtils.performDetails(reference);
	}

	/**
	 * The details' short address, or the search result's vicinity while there are no details.
	 */
	public String getSummeryAddress() {
		return placeDetail != null ? placeDetail.getSummeryAddress() : vicinity;
	}
}
