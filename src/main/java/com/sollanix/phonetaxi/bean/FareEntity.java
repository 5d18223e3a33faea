/*
 * Holds the fare breakdown for one trip, linked by a local and a server trip id: fare, additional
 * fee, booking fee, tip percentage, total fee and a status flag. Every value is a string with a
 * plain getter and setter, and nothing here parses, validates or adds up the amounts.
 */
package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

public class FareEntity implements TaxiEntity{
	
	private static final long serialVersionUID = 4692048495266923418L;
	private String id;
	private String localtripid;
	private String servertripid;
	/**
	 * Amounts stay in whatever text form they were set with, so totalfee is never checked against
	 * the other fees.
	 */
	private String fare;
	private String additionalfee;
	private String bookingfee;
	private String tippercentage;
	private String totalfee;
	private String isok;
	/**
	 * This is the only field with a preset value: a new instance reports "0" until the setter
	 * runs, while every other field starts as null.
	 */
	private String additional_fee_rid = "0"; // default

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getLocaltripid() {
		return localtripid;
	}
	public void setLocaltripid(String localtripid) {
		this.localtripid = localtripid;
	}
	public String getServertripid() {
		return servertripid;
	}
	public void setServertripid(String servertripid) {
		this.servertripid = servertripid;
	}
	public String getFare() {
		return fare;
	}
	public void setFare(String fare) {
		this.fare = fare;
	}
	public String getAdditionalfee() {
		return additionalfee;
	}
	public void setAdditionalfee(String additionalfee) {
		this.additionalfee = additionalfee;
	}
	public String getBookingfee() {
		return bookingfee;
	}
	public void setBookingfee(String bookingfee) {
		this.bookingfee = bookingfee;
	}
	public String getTippercentage() {
		return tippercentage;
	}
	public void setTippercentage(String tippercentage) {
		this.tippercentage = tippercentage;
	}
	public String getTotalfee() {
		return totalfee;
	}
	public void setTotalfee(String totalfee) {
		this.totalfee = totalfee;
	}
	public String getIsok() {
		return isok;
	}
	public void setIsok(String isok) {
		this.isok = isok;
	}
	public String getAdditional_fee_rid() {
		return additional_fee_rid;
	}
	public void setAdditional_fee_rid(String additional_fee_rid) {
		this.additional_fee_rid = additional_fee_rid;
	}

}
