/*
 * Holds one Plocation under the @Key name location so the Google HTTP client's parser can fill it,
 * with a no-argument constructor beside the one that takes a location.
 */
package com.sollanix.phonetaxi.bean;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class Geometry implements Serializable{
	

	private static final long serialVersionUID = -5547115584983459666L;
	@Key
	private  Plocation location;

	public Plocation getLocation() {
		return location;
	}

	public void setLocation(Plocation location) {
		this.location = location;
	}
	
	public Geometry(Plocation location) {
		this.location = location;
	}
	
	public Geometry() { }
	 
}
