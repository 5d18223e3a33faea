/*
 * Holds a phone string, two URL strings (file_url and workingid_url) and secondtaxinumber, each
 * with a plain getter and setter and no validation.
 */
package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

public class Driver_Account_Info implements TaxiEntity {

	private static final long serialVersionUID = -1987111705190793157L;
	private String phone;
	/**
	 * Only the URLs are stored; this class never fetches or holds the content they point to.
	 */
	private String file_url;
	private String workingid_url;
	private String secondtaxinumber;
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getFile_url() {
		return file_url;
	}
	public void setFile_url(String file_url) {
		this.file_url = file_url;
	}
	public String getWorkingid_url() {
		return workingid_url;
	}
	public void setWorkingid_url(String workingid_url) {
		this.workingid_url = workingid_url;
	}
	public String getSecondtaxinumber() {
		return secondtaxinumber;
	}
	public void setSecondtaxinumber(String secondtaxinumber) {
		this.secondtaxinumber = secondtaxinumber;
	}
	
}
