package com.sollanix.phonetaxi.bean;

/**
 * Status details kept with a stored order.
 */
public class OrderStatus {

	private String taxi_license_plate;

	public void setTaxi_license_plate(String taxi_license_plate) {
		this.taxi_license_plate = taxi_license_plate;
	}
}
