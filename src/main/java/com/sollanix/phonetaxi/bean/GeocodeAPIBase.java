/*
 * Maps a geocoding response's results list and status through @Key; toString prints the list, or
 * Object's default text when the list is null.
 */
package com.sollanix.phonetaxi.bean;

import com.google.api.client.util.Key;

import java.util.List;

public class GeocodeAPIBase {

	@Key
	public List<GeocodeAPI> results;
	@Key
	public String status;
	
	@Override
	public String toString() {
		return null!=results?results.toString():super.toString();
	}
	 
	
}
