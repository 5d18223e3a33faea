/*
 * Holds a point and its address text, set only in the constructor and read back through getters,
 * with no setters.
 */
package com.sollanix.phonetaxi.bean;

import java.io.Serializable;

/**
 * A point with its address text (may be "").
 */
public class Position implements Serializable {

	private static final long serialVersionUID = 5318006480947410263L;
	/**
	 * Boxed Double, so lat and lng may be null, and unboxing a null one throws.
	 */
	private Double lat;
	private Double lng;
	private String address;

	public Position(Double lat, Double lng, String address) {
		this.lat = lat;
		this.lng = lng;
		this.address = address;
	}

	public Double getLat() {
		return lat;
	}

	public Double getLng() {
		return lng;
	}

	public String getAddress() {
		return address;
	}
}
