/*
 * Holds two string ids, defaultdid and accountID, with plain getters and setters and no checks, so
 * either may be null.
 */
package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

public class DefaultDriver implements TaxiEntity {

	private static final long serialVersionUID = -2336267587894891688L;
	private String defaultdid;
	private String accountID;
	public String getDefaultdid() {
		return defaultdid;
	}
	public void setDefaultdid(String defaultdid) {
		this.defaultdid = defaultdid;
	}
	public String getAccountID() {
		return accountID;
	}
	public void setAccountID(String accountID) {
		this.accountID = accountID;
	}
	
}
