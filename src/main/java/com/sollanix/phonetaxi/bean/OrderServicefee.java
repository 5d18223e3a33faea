/*
 * Holds a service-fee estimate for an order, all as strings: estimated distance, duration and
 * fare, booking fee, total cost, card charges, the driver's share, a current-order flag and a
 * free-trial field. Three getters normalise their field when read and write the result back, so a
 * read changes what later reads and toString report. getDoubleEstimated_fare builds on one of them
 * to give a number.
 */
package com.sollanix.phonetaxi.bean;

import com.sollanix.core.util.CommonUtil;
import com.sollanix.phonetaxi.communication.TaxiEntity;

import java.util.HashMap;
import java.util.Map;

public class OrderServicefee implements TaxiEntity {

	private static final long serialVersionUID = -6521397280013061110L;

	private String service_fee_id;
	private String estimated_distance = null;
	private String estimated_duration = null;
	private String taxi_booking_service_fee;
	private String estimated_taxi_fare = null;
	private String estimated_total_cost;
	private String credit_card_charge;
	private String estimated_amount_paid_to_driver;
	private String current_order;
	private String complimentary_free_trial;
	private String credit_card_charge_usd;

	public Map<String, Object> ridToMap() {
		Map<String, Object> ridMap = new HashMap<String, Object>();

		System.out.println("RideHistory size>> " + ridMap.size());
		return ridMap;
	}

	@Override
	public String toString() {
		// Reads the fields directly, so it shows values before or after getter normalisation
		// depending on which getters have already run. It lists nine of the eleven fields under
		// the label OrderAndRide, leaving out complimentary_free_trial and credit_card_charge_usd.
		return "OrderAndRide [" + "service_fee_id=" + service_fee_id + ", "
				+ "estimated_distance=" + estimated_distance + ","
				+ " estimated_duration=" + estimated_duration
				+ ", taxi_booking_service_fee=" + taxi_booking_service_fee
				+ ", estimated_taxi_fare=" + estimated_taxi_fare
				+ ", estimated_total_cost=" + estimated_total_cost
				+ ", credit_card_charge=" + credit_card_charge
				+ ", estimated_amount_paid_to_driver="
				+ estimated_amount_paid_to_driver + ", current_order="
				+ current_order + "]";
	}

 
	public String getService_fee_id() {
		return service_fee_id;
	}

	public void setService_fee_id(String service_fee_id) {
		this.service_fee_id = service_fee_id;
	}

	public String getEstimated_distance() {
		return estimated_distance;
	}

	public void setEstimated_distance(String estimated_distance) {
		this.estimated_distance = estimated_distance;
	}

	public String getEstimated_duration() {
		return estimated_duration;
	}

	public void setEstimated_duration(String estimated_duration) {
		this.estimated_duration = estimated_duration;
	}

	public String getTaxi_booking_service_fee() {
		// Rewrites the exact text "0.00" to "0" in the field itself before returning it. Other
		// zero forms such as "0.0" pass unchanged, and null stays null.
		if (null != taxi_booking_service_fee
				&& taxi_booking_service_fee.equals("0.00"))
			taxi_booking_service_fee="0";
		return taxi_booking_service_fee;
	}

	public void setTaxi_booking_service_fee(String taxi_booking_service_fee) {
		this.taxi_booking_service_fee = taxi_booking_service_fee;
	}

	public String getEstimated_taxi_fare() {
		// A null or empty estimate is replaced by "0" and stored, so this getter never returns
		// null and a later toString also shows "0".
		if (null == estimated_taxi_fare
				|| (null != estimated_taxi_fare && estimated_taxi_fare
						.equals("")))
			estimated_taxi_fare = "0";

		return estimated_taxi_fare;
	}
	
	public double getDoubleEstimated_fare() 
	{
		// Goes through the getter, so an absent fare becomes "0" first, then parses only when
		// CommonUtil.isDouble accepts the text: "12.5" gives 12.5, "" becomes "0" and gives 0.0,
		// and any text that isDouble rejects gives 0.
		String estimated_fare= getEstimated_taxi_fare();
		return CommonUtil.isDouble(estimated_fare)?Double.parseDouble(estimated_fare): 0;
	}
	

	public void setEstimated_taxi_fare(String estimated_taxi_fare) {
		this.estimated_taxi_fare = estimated_taxi_fare;
	}

	public String getEstimated_total_cost() {
		return estimated_total_cost;
	}

	public void setEstimated_total_cost(String estimated_total_cost) {
		this.estimated_total_cost = estimated_total_cost;
	}

	public String getCredit_card_charge() {
		return credit_card_charge;
	}

	public void setCredit_card_charge(String credit_card_charge) {
		this.credit_card_charge = credit_card_charge;
	}

	public String getEstimated_amount_paid_to_driver() {
		return estimated_amount_paid_to_driver;
	}

	public void setEstimated_amount_paid_to_driver(
			String estimated_amount_paid_to_driver) {
		this.estimated_amount_paid_to_driver = estimated_amount_paid_to_driver;
	}

	public String getCurrent_order() {
		return current_order;
	}

	public void setCurrent_order(String current_order) {
		this.current_order = current_order;
	}
	public boolean isCurrentOrder() {
		// True only for the exact text "1"; null, "0", "true" and " 1" all give false.
		return (null != getCurrent_order() && getCurrent_order().equals("1")) ? true : false;
	}

	public String getComplimentary_free_trial() {
		return complimentary_free_trial;
	}

	public void setComplimentary_free_trial(String complimentary_free_trial) {
		this.complimentary_free_trial = complimentary_free_trial;
	}

	public String getCredit_card_charge_usd() {
		// Applies the same normalisation as the booking fee: the exact text "0.00" is rewritten to
		// "0" in the field, and anything else is returned as stored.
		if (null != credit_card_charge_usd
				&& credit_card_charge_usd.equals("0.00"))
			credit_card_charge_usd = "0";
		return this.credit_card_charge_usd;
	}

	public void setCredit_card_charge_usd(String credit_card_charge_usd) {
		this.credit_card_charge_usd = credit_card_charge_usd;
	}

}
