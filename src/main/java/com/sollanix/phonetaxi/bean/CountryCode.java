/*
 * Has read-only fields that only deserialization sets. country_id is a boxed Integer, so a missing
 * id reads as null rather than 0.
 */
package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

/**
 * One row of get_country_code, e.g. countrycode "+853", country_name_eng "USA".
 */
public class CountryCode implements TaxiEntity {

	private static final long serialVersionUID = 7261934466620347859L;
	private Integer country_id;
	private String country_name;
	private String country_name_eng;
	private String countrycode;

	public Integer getCountry_id() {
		return country_id;
	}

	public String getCountry_name() {
		return country_name;
	}

	public String getCountry_name_eng() {
		return country_name_eng;
	}

	public String getCountrycode() {
		// The dialing code as the server sends it, including the plus sign.
		return countrycode;
	}
}
