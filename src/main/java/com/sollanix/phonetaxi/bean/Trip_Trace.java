package com.sollanix.phonetaxi.bean;

/**
 * One recorded point of a trip (trip_trace row); trace_time in ms.
 */
public class Trip_Trace {

	private double lat;
	private double lng;
	private long trace_time;

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public void setTrace_time(long trace_time) {
		this.trace_time = trace_time;
	}
}
