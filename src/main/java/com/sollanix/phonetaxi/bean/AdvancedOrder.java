/*
 * Data holder for one order with a set pickup time, carrying pickup and destination coordinates
 * and addresses, contact fields (last_name, mobile, jabber_id), payment type, cancel and
 * completion state, and related ids. Every field is a boxed type, so any of them reads as null
 * when it was never set. Only getFormattedpickup_time does work beyond getting and setting: it
 * turns the stored pickup time, counted in seconds, into display text.
 */
package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AdvancedOrder implements TaxiEntity {

	private static final long serialVersionUID = 8973881733788657228L;
    private Integer orderid;
    private Integer order_requestid;
    /**
     * Seconds since the epoch; getFormattedpickup_time scales it by 1000 before building a Date,
     * which counts milliseconds.
     */
    private Long set_pickup_time;
    private String pay_type;
    /**
     * Stored as a nullable Integer code rather than a boolean, and getCancel returns it unchanged.
     */
    private Integer cancel;
    private String cancelby;
    private Integer completion_status;
    /**
     * Coordinates are boxed Doubles, and unboxing a null one into a double throws
     * NullPointerException.
     */
    private Double pick_up_lat;
    private Double pick_up_long;
    private Double destination_lat;
    private Double destination_long;
    private Integer uid;
    private String jabber_id;
    private String last_name;
    private String mobile;
	private String two_area_flag;
	private String source_address;
	private String destination_address;
	/**
	 * A second set of address strings kept alongside source_address and destination_address; each
	 * getter returns only its own field, with no fallback from one set to the other.
	 */
	private String ch_traditional_source_address;
	private String ch_traditional_destination_address;
	private Integer taxi_responseid;
	public String getFormattedpickup_time(){
		// Month/day/year with a 24-hour HH clock; the formatter uses the device's default time
		// zone and locale, so the same stored value can print differently on different devices.
		SimpleDateFormat sdf = new  SimpleDateFormat( "MM/dd/yyyy HH:mm" );
		// set_pickup_time is unboxed here, so a null value throws NullPointerException. Example: a
		// stored 90 becomes 90000 milliseconds, 90 seconds after the epoch. The multiplication is
		// done in long arithmetic, and Long.valueOf only boxes the product again.
		String date =sdf.format(new Date( Long.valueOf( set_pickup_time*1000 ) ) );
		return date;
	}
	public Long getSet_pickup_time() {
		return set_pickup_time;
	}
	public void setSet_pickup_time(Long set_pickup_time) {
		this.set_pickup_time = set_pickup_time;
	}
	public Integer getCompletion_status() {
		return completion_status;
	}
	public void setCompletion_status(Integer completion_status) {
		this.completion_status = completion_status;
	}
	public String getTwo_area_flag() {
		return two_area_flag;
	}
	public void setTwo_area_flag(String two_area_flag) {
		this.two_area_flag = two_area_flag;
	}
	public String getCh_traditional_source_address() {
		return ch_traditional_source_address;
	}
	public void setCh_traditional_source_address(
			String ch_traditional_source_address) {
		this.ch_traditional_source_address = ch_traditional_source_address;
	}
	public String getCh_traditional_destination_address() {
		return ch_traditional_destination_address;
	}
	public void setCh_traditional_destination_address(
			String ch_traditional_destination_address) {
		this.ch_traditional_destination_address = ch_traditional_destination_address;
	}
	public String getSource_address() {
		return source_address;
	}
	public void setSource_address(String source_address) {
		this.source_address = source_address;
	}
	public String getDestination_address() {
		return destination_address;
	}
	public void setDestination_address(String destination_address) {
		this.destination_address = destination_address;
	}
	public String getLast_name() {
		return last_name;
	}
	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getCancelby() {
		return cancelby;
	}
	public void setCancelby(String cancelby) {
		this.cancelby = cancelby;
	}
	public Integer getOrderid() {
		return orderid;
	}
	public void setOrderid(Integer orderid) {
		this.orderid = orderid;
	}
	public Integer getOrder_requestid() {
		return order_requestid;
	}
	public void setOrder_requestid(Integer order_requestid) {
		this.order_requestid = order_requestid;
	}
	public Integer getCancel() {
		return cancel;
	}
	public void setCancel(Integer cancel) {
		this.cancel = cancel;
	}
	public Double getPick_up_lat() {
		return pick_up_lat;
	}
	public void setPick_up_lat(Double pick_up_lat) {
		this.pick_up_lat = pick_up_lat;
	}
	public Double getPick_up_long() {
		return pick_up_long;
	}
	public void setPick_up_long(Double pick_up_long) {
		this.pick_up_long = pick_up_long;
	}
	public Double getDestination_lat() {
		return destination_lat;
	}
	public void setDestination_lat(Double destination_lat) {
		this.destination_lat = destination_lat;
	}
	public Double getDestination_long() {
		return destination_long;
	}
	public void setDestination_long(Double destination_long) {
		this.destination_long = destination_long;
	}
	public Integer getUid() {
		return uid;
	}
	public void setUid(Integer uid) {
		this.uid = uid;
	}
	public String getJabber_id() {
		return jabber_id;
	}
	public void setJabber_id(String jabber_id) {
		this.jabber_id = jabber_id;
	}
	public Integer getTaxi_responseid() {
		return taxi_responseid;
	}
	public void setTaxi_responseid(Integer taxi_responseid) {
		this.taxi_responseid = taxi_responseid;
	}
	public String getPay_type() {
		return pay_type;
	}
	public void setPay_type(String pay_type) {
		this.pay_type = pay_type;
	}
    
}
