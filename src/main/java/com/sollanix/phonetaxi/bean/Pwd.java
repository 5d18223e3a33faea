/*
 * Carries one password string, read through getPwd; nothing here sets it, so it stays null until
 * filled from outside.
 */
package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

/**
 * The exit password from getDriverPSW.
 */
public class Pwd implements TaxiEntity {

	private static final long serialVersionUID = 1964482250387719063L;
	private String pwd;

	public String getPwd() {
		return pwd;
	}
}
