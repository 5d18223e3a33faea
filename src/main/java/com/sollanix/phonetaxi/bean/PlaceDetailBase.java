/*
 * Response wrapper for a place-details lookup; toString shows the result, or Object's default form
 * when result is null.
 */
package com.sollanix.phonetaxi.bean;

import com.google.api.client.util.Key;

import java.util.List;

public class PlaceDetailBase {

	@Key
	public PlaceDetail result;

	@Key
	public List<String> html_attributions;

	@Key
	public String status;

	@Override
	public String toString() {
		return result != null ? result.toString() : super.toString();
	}
}
