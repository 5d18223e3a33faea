/*
 * The receiver list is filled through its @Key from the JSON. getReceiver returns that list
 * itself, and it is null when the reply lacks the key.
 */
package com.sollanix.phonetaxi.bean;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of the get_online_*_jabber_info calls: {"receiver":[{"uid":..,"jabber_id":..}, ..]}.
 */
public class JabberInfo implements Serializable {

	private static final long serialVersionUID = -3539146604297615820L;
	@Key
	private List<Receiver> receiver;

	public List<Receiver> getReceiver() {
		return receiver;
	}
}
