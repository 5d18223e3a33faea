/*
 * The @Key fields are filled by name from the JSON. toString gives the formatted address, which is
 * null when the reply had none.
 */
package com.sollanix.phonetaxi.bean;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * One element of a Geocoding reply's "results".
 */
public class GeocodeAPI {

	@Key
	public List<PAddressComponents> address_components;
	@Key
	public String formatted_address;
	@Key
	public Geometry geometry;
	@Key
	public List<String> types;

	@Override
	public String toString() {
		return formatted_address;
	}
}
