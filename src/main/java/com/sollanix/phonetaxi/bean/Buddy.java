package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

/**
 * A contact of the driver; only named as a type so far, no field is read.
 */
public class Buddy implements TaxiEntity {

	private static final long serialVersionUID = -6624730189537205514L;
}
