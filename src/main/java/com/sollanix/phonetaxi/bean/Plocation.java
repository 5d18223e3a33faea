/*
 * Holds a latitude and longitude that the google-api-client parser fills through the @Key fields;
 * the setters let other code set them directly.
 */
package com.sollanix.phonetaxi.bean;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * A point, as the "location" of a Google geometry.
 */
public class Plocation implements Serializable {

	private static final long serialVersionUID = -1147268203573386415L;
	/**
	 * Primitive doubles, so a missing key leaves 0.0 rather than null.
	 */
	@Key
	private double lat;
	@Key
	private double lng;

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}
