package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

/**
 * The customer of an accepted order, from getCustomerInfoByOrder_requestID; orderid is the
 * server's order id.
 */
public class CusomerInfo implements TaxiEntity {

	private static final long serialVersionUID = -2879351024631755842L;
	private String last_name;
	private String mobile;
	private String jabberid;
	private String orderid;

	public String getLast_name() {
		return last_name;
	}

	public String getMobile() {
		return mobile;
	}

	public String getJabberid() {
		return jabberid;
	}

	public String getOrderid() {
		return orderid;
	}
}
