/*
 * Holds one address component read from a Google reply: the google-api-client parser fills each
 * @Key field by name, and the getters only read them back.
 */
package com.sollanix.phonetaxi.bean;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

/**
 * One element of a Google reply's "address_components".
 */
public class PAddressComponents implements Serializable {

	private static final long serialVersionUID = 4031749806631468218L;
	@Key
	private String long_name;
	@Key
	private String short_name;
	/**
	 * When the reply omits this key, the list stays null.
	 */
	@Key
	private List<String> types;

	public String getLong_name() {
		return long_name;
	}

	public String getShort_name() {
		return short_name;
	}

	public List<String> getTypes() {
		return types;
	}
}
