package com.sollanix.phonetaxi.bean;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * One addressee of a driver's chat: an operator from the JabberInfo reply, or the current
 * order's customer. Field names must stay equal to the JSON keys.
 */
public class Receiver implements Serializable {

	private static final long serialVersionUID = 2470631918652417760L;
	@Key
	private String uid;
	@Key
	private String jabber_id;
	@Key
	private String orderid;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getJabber_id() {
		return jabber_id;
	}

	public void setJabber_id(String jabber_id) {
		this.jabber_id = jabber_id;
	}

	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}
}
