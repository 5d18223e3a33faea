/*
 * Describes a fixed-price route for one car type between a start zone and an end zone, each given
 * as a polygon string and a location id. It holds separate one-way, return and round-trip prices,
 * a fare and optional descriptions. Values are kept as strings exactly as set, and the only logic
 * is that the two description getters never return null.
 */
package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

public class Fixed_Fare_Zone implements TaxiEntity {

	private static final long serialVersionUID = -1987111705190793157L;
	private String car_typeid;
	private String start_polygongeo;
	private String end_polygongeo;

	/**
	 * Both descriptions start as "", and their getters turn a null passed to a setter back into
	 * "", so display code can use them without a null check.
	 */
	private String from_description="";
	private String to_description="";

	public String getFare() {
		return fare;
	}

	public void setFare(String fare) {
		this.fare = fare;
	}

	/**
	 * fare and price are independent fields with their own setters; nothing in this class derives
	 * one from the other, or from return_price or round_trip_price.
	 */
	private String fare;
	private String price;
	private String return_price;
	private String start_locid;
	private String end_locid;
	private String round_trip_price;

	
 
	public String getStart_polygongeo() {
		return start_polygongeo;
	}

	public void setStart_polygongeo(String start_polygongeo) {
		this.start_polygongeo = start_polygongeo;
	}

	public String getEnd_polygongeo() {
		return end_polygongeo;
	}

	public void setEnd_polygongeo(String end_polygongeo) {
		this.end_polygongeo = end_polygongeo;
	}

	public String getFrom_description() {
		return from_description==null?"":from_description;
	}

	public void setFrom_description(String from_description) {
		this.from_description = from_description;
	}

	public String getTo_description() {
		return to_description==null?"":to_description;
	}

	public void setTo_description(String to_description) {
		this.to_description = to_description;
	}

	public String getCar_typeid() {
		return car_typeid;
	}

	public void setCar_typeid(String car_typeid) {
		this.car_typeid = car_typeid;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getReturn_price() {
		return return_price;
	}

	public void setReturn_price(String return_price) {
		this.return_price = return_price;
	}

	public String getStart_locid() {
		return start_locid;
	}

	public void setStart_locid(String start_locid) {
		this.start_locid = start_locid;
	}

	public String getEnd_locid() {
		return end_locid;
	}

	public void setEnd_locid(String end_locid) {
		this.end_locid = end_locid;
	}

	public String getRound_trip_price() {
		return round_trip_price;
	}

	public void setRound_trip_price(String round_trip_price) {
		this.round_trip_price = round_trip_price;
	}

}
