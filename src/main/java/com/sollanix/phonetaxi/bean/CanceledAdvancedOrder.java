/*
 * Data holder for an order's ids, pickup time and two sets of pickup and destination addresses,
 * with a helper that formats the pickup time for display. Unlike AdvancedOrder, its ids and time
 * are primitives, so unset values read as 0 instead of null and no unboxing can throw.
 */
package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CanceledAdvancedOrder implements TaxiEntity {

	private static final long serialVersionUID = 1776406706275224074L;
    private int orderid;
    private int order_requestid;
    /**
     * Seconds since the epoch; as a primitive it defaults to 0, which formats as the epoch instant
     * in the device's time zone.
     */
    private long set_pickup_time;
    private String pickup_address_cht;
	private String destination_address_cht;
	private String pickup_address;
	private String destination_address;
	public String getFormattedpickup_time(){
		SimpleDateFormat sdf = new  SimpleDateFormat( "MM/dd/yyyy HH:mm" );
		// Seconds become milliseconds here: 0 gives a Date of 0 milliseconds, and 120 gives
		// 120000, two minutes after the epoch.
		String date =sdf.format(new Date( Long.valueOf( set_pickup_time*1000 ) ) );
		return date;
	}
	public int getOrder_requestid() {
		return order_requestid;
	}
	public void setOrder_requestid(int order_requestid) {
		this.order_requestid = order_requestid;
	}
	public int getOrderid() {
		return orderid;
	}
	public void setOrderid(int orderid) {
		this.orderid = orderid;
	}
	public String getPickup_address() {
		return pickup_address;
	}
	public void setPickup_address(String pickup_address) {
		this.pickup_address = pickup_address;
	}
	public String getDestination_address() {
		return destination_address;
	}
	public void setDestination_address(String destination_address) {
		this.destination_address = destination_address;
	}
	public long getSet_pickup_time() {
		return set_pickup_time;
	}
	public void setSet_pickup_time(long set_pickup_time) {
		this.set_pickup_time = set_pickup_time;
	}
	public String getPickup_address_cht() {
		return pickup_address_cht;
	}
	public void setPickup_address_cht(String pickup_address_cht) {
		this.pickup_address_cht = pickup_address_cht;
	}
	public String getDestination_address_cht() {
		return destination_address_cht;
	}
	public void setDestination_address_cht(String destination_address_cht) {
		this.destination_address_cht = destination_address_cht;
	}
    
}
