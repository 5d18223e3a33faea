/*
 * Pairs a compid with a region string; both fields are nullable and have plain getters and
 * setters.
 */
package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

public class City implements TaxiEntity {

	private static final long serialVersionUID = 3055500715652656564L;
	private Integer compid;
	private String region;
	public Integer getCompid() {
		return compid;
	}
	public void setCompid(Integer compid) {
		this.compid = compid;
	}
	public String getRegion() {
		return region;
	}
	public void setRegion(String region) {
		this.region = region;
	}

}
