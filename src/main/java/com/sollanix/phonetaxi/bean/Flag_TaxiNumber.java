/*
 * Pairs a device id and a device type with a taxi number, each a string with a plain getter and
 * setter and no validation, and implements TaxiEntity so it can be passed wherever that type is
 * expected.
 */
package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

public class Flag_TaxiNumber implements TaxiEntity{
	
	private static final long serialVersionUID = 1776406706275224074L;
	private String device_id; 
	private String taxinumber;
	private String devicetype;
	
	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public String getTaxinumber() {
		return taxinumber;
	}

	public void setTaxinumber(String taxinumber) {
		this.taxinumber = taxinumber;
	}

	public String getDevicetype() {
		return devicetype;
	}

	public void setDevicetype(String devicetype) {
		this.devicetype = devicetype;
	} 

	
}
