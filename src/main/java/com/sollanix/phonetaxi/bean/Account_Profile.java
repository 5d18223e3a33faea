/*
 * Holds the driver's name, address, account ID and phone from that reply. It has getters only, so
 * the fields are set by deserialization and stay null when absent.
 */
package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

/**
 * The driver's profile under "acc_info" in the account_profile_ws reply.
 */
public class Account_Profile implements TaxiEntity {

	private static final long serialVersionUID = 3052811745632990471L;
	private String name;
	private String address;
	private String accountID;
	private String phone;

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getAccountID() {
		return accountID;
	}

	public String getPhone() {
		return phone;
	}
}
