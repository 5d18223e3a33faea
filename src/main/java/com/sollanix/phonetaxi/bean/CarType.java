/*
 * Data holder for one car type under a compid: its name, icon strings for the available and
 * unavailable states, fee and fare values, instruction text in three language variants, and
 * pricing numbers. It has only getters and setters and performs no calculation, so nothing here
 * combines the pricing numbers into a price.
 */
package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

public class CarType implements TaxiEntity {

	private static final long serialVersionUID = 8973881733788657228L;
    /**
     * id and compid are boxed Integers, so an unset value reads as null rather than 0.
     */
    private Integer id;
    private Integer compid;
    private String name;
    private String car_icon_available;
    private String car_icon_unavailable;
    private String destination_location_purpose;
    /**
     * service_fee and fare are Strings while the per-unit, per-minute, base and minimum charges
     * are Doubles, so the two groups need different parsing or null handling when read.
     */
    private String service_fee;
    private String fare;
    private String instruction_eng;
    /**
     * The three instruction variants sit side by side; the getters do no fallback, so a variant
     * that was never set reads as null.
     */
    private String instruction_chs;
    private String instruction_cht;
    /**
     * These boxed Doubles may be null, and unboxing a null one for arithmetic throws
     * NullPointerException.
     */
    private Double before_limit_charge_perunit;
    private Double before_limit_charge_perminute;
    private Double base_fare;
    private String unit;
    private Double minimum_distance_charge;
    /**
     * district_price_only and two_area_license are Strings, not booleans, so any test on them is a
     * string comparison.
     */
    private String district_price_only;
    private String two_area_license;
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Integer getCompid() {
		return compid;
	}
	public void setCompid(Integer compid) {
		this.compid = compid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCar_icon_available() {
		return car_icon_available;
	}
	public void setCar_icon_available(String car_icon_available) {
		this.car_icon_available = car_icon_available;
	}
	public String getCar_icon_unavailable() {
		return car_icon_unavailable;
	}
	public void setCar_icon_unavailable(String car_icon_unavailable) {
		this.car_icon_unavailable = car_icon_unavailable;
	}
	public String getDestination_location_purpose() {
		return destination_location_purpose;
	}
	public void setDestination_location_purpose(String destination_location_purpose) {
		this.destination_location_purpose = destination_location_purpose;
	}
	public String getService_fee() {
		return service_fee;
	}
	public void setService_fee(String service_fee) {
		this.service_fee = service_fee;
	}
	public String getFare() {
		return fare;
	}
	public void setFare(String fare) {
		this.fare = fare;
	}
	public String getInstruction_eng() {
		return instruction_eng;
	}
	public void setInstruction_eng(String instruction_eng) {
		this.instruction_eng = instruction_eng;
	}
	public String getInstruction_chs() {
		return instruction_chs;
	}
	public void setInstruction_chs(String instruction_chs) {
		this.instruction_chs = instruction_chs;
	}
	public String getInstruction_cht() {
		return instruction_cht;
	}
	public void setInstruction_cht(String instruction_cht) {
		this.instruction_cht = instruction_cht;
	}
	
	public Double getBefore_limit_charge_perunit() {
		return before_limit_charge_perunit;
	}
	public void setBefore_limit_charge_perunit(Double before_limit_charge_perunit) {
		this.before_limit_charge_perunit = before_limit_charge_perunit;
	}
	public Double getBefore_limit_charge_perminute() {
		return before_limit_charge_perminute;
	}
	public void setBefore_limit_charge_perminute(
			Double before_limit_charge_perminute) {
		this.before_limit_charge_perminute = before_limit_charge_perminute;
	}
	public Double getBase_fare() {
		return base_fare;
	}
	public void setBase_fare(Double base_fare) {
		this.base_fare = base_fare;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public Double getMinimum_distance_charge() {
		return minimum_distance_charge;
	}
	public void setMinimum_distance_charge(Double minimum_distance_charge) {
		this.minimum_distance_charge = minimum_distance_charge;
	}
	public String getDistrict_price_only() {
		return district_price_only;
	}
	public void setDistrict_price_only(String district_price_only) {
		this.district_price_only = district_price_only;
	}
	public String getTwo_area_license() {
		return two_area_license;
	}
	public void setTwo_area_license(String two_area_license) {
		this.two_area_license = two_area_license;
	}
    
}
