package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

/**
 * A road situation: type "1" traffic, "2" speed check, "3" smoke, "4" business, at lat/lng,
 * reported at timestamp (ms). get_server_timestamp fills only timestamp.
 */
public class Situation implements TaxiEntity {

	private static final long serialVersionUID = -4470952217403768185L;
	private String type;
	private Double lat;
	private Double lng;
	private Long timestamp;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLng() {
		return lng;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
}
