/*
 * Data holder for a chat message's sender and receiver details, each side with an id, a jabber id
 * and a role, plus an audio file URL and a flag. Every field is a String with a plain getter and
 * setter, so ids and roles are never parsed or validated here.
 */
package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

public class ChatMessage implements TaxiEntity {

	private static final long serialVersionUID = 2003930895837259217L;
	private String  sender_id;
	private String  sender_jabber_id;
	private String  sender_role;
	/**
	 * The receiver side is named receiver_uid where the sender side is named sender_id, though
	 * both are plain Strings.
	 */
	private String  receiver_uid;
	private String  receiver_jabber_id;
	private String  receiver_role;
	/**
	 * Only a URL is held, not the audio data itself.
	 */
	private String  audio_file_url;
	private String  flag;
	public String getSender_id() {
		return sender_id;
	}
	public void setSender_id(String sender_id) {
		this.sender_id = sender_id;
	}
	public String getSender_jabber_id() {
		return sender_jabber_id;
	}
	public void setSender_jabber_id(String sender_jabber_id) {
		this.sender_jabber_id = sender_jabber_id;
	}
	public String getSender_role() {
		return sender_role;
	}
	public void setSender_role(String sender_role) {
		this.sender_role = sender_role;
	}
	public String getReceiver_uid() {
		return receiver_uid;
	}
	public void setReceiver_uid(String receiver_uid) {
		this.receiver_uid = receiver_uid;
	}
	public String getReceiver_jabber_id() {
		return receiver_jabber_id;
	}
	public void setReceiver_jabber_id(String receiver_jabber_id) {
		this.receiver_jabber_id = receiver_jabber_id;
	}
	public String getReceiver_role() {
		return receiver_role;
	}
	public void setReceiver_role(String receiver_role) {
		this.receiver_role = receiver_role;
	}
	public String getAudio_file_url() {
		return audio_file_url;
	}
	public void setAudio_file_url(String audio_file_url) {
		this.audio_file_url = audio_file_url;
	}
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}

}
