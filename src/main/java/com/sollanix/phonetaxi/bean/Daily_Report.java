/*
 * Data holder for one report row: date strings, an epoch-seconds time, fare, addresses, a customer
 * last name, a service fee, a created-time string and a total. Two helpers shape text for display:
 * getFormattedTcreatedtime returns the second space-separated piece of Tcreatedtime, and
 * getFormatteddatetime turns ldatetime into a 12-hour date and time.
 */
package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Daily_Report implements TaxiEntity {

	private static final long serialVersionUID = -8905832390348028174L;
	private String datetime;
	private String date;
	/**
	 * Seconds since the epoch, unlike datetime and date, which are held as ready-made strings.
	 */
	private Long ldatetime;
	private String fare;
	private String dropoff_address;
	private String pickup_address;
	private String cust_lastname;
	private String Tservicefee;
	private String Tcreatedtime;
	private String total;
	public String getTservicefee() {
		return Tservicefee;
	}
	public void setTservicefee(String tservicefee) {
		Tservicefee = tservicefee;
	}
	public String getTcreatedtime() {
		return Tcreatedtime;
	}
	public void setTcreatedtime(String tcreatedtime) {
		Tcreatedtime = tcreatedtime;
	}
	public String getFormattedTcreatedtime(){
		// Splits on each single space and returns element 1. Example: "abc 12:30:00" gives
		// "12:30:00"; with no space the array has one element and index 1 throws
		// ArrayIndexOutOfBoundsException, and a null Tcreatedtime throws NullPointerException.
		String datetime[]=Tcreatedtime.split(" ");
		return datetime[1];
	}
	public String getFormatteddatetime(){
		// hh gives a 12-hour hour to go with the AM/PM marker of aa. The two spaces before it are
		// literal.
		SimpleDateFormat sdf = new  SimpleDateFormat( "MM/dd/yyyy hh:mm  aa" );
		System.out.println("ldatetime="+ldatetime);
		// ldatetime is unboxed here, so it must be non-null; a value of 60 seconds becomes 60000
		// milliseconds.
		String date =sdf.format(new Date( Long.valueOf( ldatetime*1000 ) ) );
		return date;
	}
	public String getFare() {
		return fare;
	}
	public void setFare(String fare) {
		this.fare = fare;
	}
	public String getPickup_address() {
		return pickup_address;
	}
	public void setPickup_address(String pickup_address) {
		this.pickup_address = pickup_address;
	}
	public String getDatetime() {
		return datetime;
	}
	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}
	public String getDropoff_address() {
		return dropoff_address;
	}
	public void setDropoff_address(String dropoff_address) {
		this.dropoff_address = dropoff_address;
	}
	public Long getLdatetime() {
		return ldatetime;
	}
	public void setLdatetime(Long ldatetime) {
		this.ldatetime = ldatetime;
	}
	public String getCust_lastname() {
		return cust_lastname;
	}
	public void setCust_lastname(String cust_lastname) {
		this.cust_lastname = cust_lastname;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getTotal() {
		return total;
	}
	public void setTotal(String total) {
		this.total = total;
	}
    
}
