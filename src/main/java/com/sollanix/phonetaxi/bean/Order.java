/*
 * Carries one taxi order: customer and contact details, pickup, destination and nearby positions,
 * fees, status flags and an optional scheduled pickup time. Most members are plain accessors. The
 * few derived values are computed straight from the fields: from() reports whether a destination
 * exists, the voice-memo and service-fee-audio helpers read cust_desc and servicefee, and both
 * pickup-time accessors treat 0 as no scheduled time. Several string flags start with fixed
 * defaults, so a freshly built order already has a status, payer type, area flag and operator
 * flag.
 */
package com.sollanix.phonetaxi.bean;

import android.text.TextUtils;

import com.sollanix.phonetaxi.communication.TaxiEntity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Order implements TaxiEntity{
	
	private static final long serialVersionUID = -5538903556479107331L;
	
	private String id; 
	private String userJabberid; 
	private boolean isFinished=false;
	/**
	 * New orders start with status "I", pay_type "company", two_area_flag "N" and isfromOP "0";
	 * the getters return these until a setter replaces them.
	 */
	private String orderStatus="I";
	private String cust_desc;
	private String cust_desc_len;
	
	private String destination_fileurl="";
	private String ch_traditional_destination_address="";
	private String ch_traditional_pickup_address="";

	private String fileurl;
	private String booking_fee;
	private Position pickup;
	private Position destination;
	private String uid; 
	private String cust;
	private String custphone;
	private String from;
	private String servicefee;
	private Position nearby;
	private int taxi_responseID;
	private int order_request_id;
	private String isfromOP="0";
 
	private Long timestamp;
	private String pay_type="company";  
	private String two_area_flag="N";
	/**
	 * Scheduled pickup time in seconds; 0 means none is set, and both getFormattedpickup_time and
	 * getSet_pickup_time rely on that.
	 */
	private Long set_pickup_time=0L;
	
	/**
	 * Multiplies the stored seconds by 1000 because Date takes milliseconds (90 becomes 90000 ms),
	 * then formats as MM/dd/yyyy HH:mm in the device's default time zone and locale. An unset time
	 * of 0 gives an empty string rather than the epoch.
	 */
	public String getFormattedpickup_time() {
		return set_pickup_time == 0 ? "" : new SimpleDateFormat(
				"MM/dd/yyyy HH:mm").format(new Date(Long
				.valueOf(set_pickup_time * 1000)));
	}
	
	
	public String getBooking_fee() {
		return booking_fee;
	}
	public void setBooking_fee(String booking_fee) {
		this.booking_fee = booking_fee;
	}
	public Position getPickup() {
		return pickup;
	}
	public void setPickup(Position pickup) {
		this.pickup = pickup;
	}
	public Position getDestination() {
		return destination;
	}
	public void setDestination(Position destination) {
		this.destination = destination;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public int getOrder_request_id() {
		return order_request_id;
	}
	public void setOrder_request_id(int order_request_id) {
		this.order_request_id = order_request_id;
	}
	public boolean isFinished() {
		return isFinished;
	}
	public void setFinished(boolean isFinished) {
		this.isFinished = isFinished;
	}
	
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getId()
	{
		return this.id;
	}
	
	/**
	 * Derived from the destination, not from the from field: returns "d" when a destination
	 * Position is set and "p" otherwise, while getFrom returns the separately stored from value.
	 */
	public String from() 
	{
		return getDestination()==null?"p":"d";
	}
	
	public String getServicefee() {
		return servicefee;
	}
	public void setServicefee(String servicefee) {
		this.servicefee = servicefee;
	}
	
	public Position getNearby() {
		return nearby;
	}
	public void setNearby(Position nearby) {
		this.nearby = nearby; 
	}
	public String getCust() {
		return cust;
	}
	public void setCust(String cust) {
		this.cust = cust;
	}
	public String getCustphone() {
		return custphone;
	}
	public void setCustphone(String custphone) {
		this.custphone = custphone;
	}
	public int getTaxi_responseID() {
		return taxi_responseID;
	}
	public void setTaxi_responseID(int taxi_responseID) {
		this.taxi_responseID = taxi_responseID;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}


	public String getOrderStatus() {
		return orderStatus;
	}


	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}


	public String getFrom() {
		return from;
	}


	public void setFrom(String from) {
		this.from=from;
	}


	public String getUserJabberid() {
		return userJabberid;
	}


	public void setUserJabberid(String userJabberid) {
		this.userJabberid = userJabberid;
	}


	public String getFileurl() {
		return fileurl;
	}


	public void setFileurl(String fileurl) {
		this.fileurl = fileurl;
	}


	public String getCust_desc() {
		return cust_desc;
	}


	public void setCust_desc(String cust_desc) {
		this.cust_desc = cust_desc;
	}


	public String getCust_desc_len() {
		return cust_desc_len;
	}
 

	public void setCust_desc_len(String cust_desc_len) {
		this.cust_desc_len = cust_desc_len;
	}
	

	/**
	 * True when cust_desc is neither null nor empty; the text itself is not inspected.
	 */
	public boolean hasCustVoiceMemo() {
		return !TextUtils.isEmpty(getCust_desc());
	}
	
	public String getServicefeeAudioName()
	{
		// Builds an audio file name from the whole-number part of servicefee: "12.75" gives
		// "12.mp3" because intValue truncates. A null or empty fee gives null, and text that
		// Double cannot parse throws NumberFormatException.
		return !TextUtils.isEmpty(getServicefee())? new Double(getServicefee()).intValue() + ".mp3":null;
	}


	public String getDestination_fileurl() {
		return destination_fileurl;
	}


	public void setDestination_fileurl(String destination_fileurl) {
		this.destination_fileurl = destination_fileurl;
	}

	public String getCh_traditional_destination_address() {
		return ch_traditional_destination_address;
	}


	public void setCh_traditional_destination_address(
			String ch_traditional_destination_address) {
		this.ch_traditional_destination_address = ch_traditional_destination_address;
	}


	public String getIsfromOP() {
		return isfromOP;
	}

 
	public void setIsfromOP(String isfromOP) {
		this.isfromOP  =isfromOP;
	}


	public String getPay_type() {
		return pay_type;
	}


	public void setPay_type(String pay_type) {
		this.pay_type = pay_type;
	}

	/**
	 * Declared here among the methods; it has no default and stays null until setTotal_cost runs.
	 */
	private String total_cost;
	

	public String getTotal_cost() {
		return total_cost;
	}


	public void setTotal_cost(String total_cost) {
		this.total_cost = total_cost;
	}


	public String getCh_traditional_pickup_address() {
		return ch_traditional_pickup_address;
	}


	public void setCh_traditional_pickup_address(
			String ch_traditional_pickup_address) {
		this.ch_traditional_pickup_address = ch_traditional_pickup_address;
	}


	public String getTwo_area_flag() {
		return two_area_flag;
	}


	public void setTwo_area_flag(String two_area_flag) {
		this.two_area_flag = two_area_flag;
	}


	public Long getSet_pickup_time() {
		// Reports an unset time of 0 as null so callers can test for null; setting 0 through the
		// setter is therefore indistinguishable from never setting it.
		return set_pickup_time==0?null:set_pickup_time;
	}


	public void setSet_pickup_time(Long set_pickup_time) {
		this.set_pickup_time = set_pickup_time;
	}
}
