package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

/**
 * Reply of the file upload, e.g. {"status":"OK","message":"http://host/xmppfiles/a.mp3"}: on
 * success message is the download URL, otherwise the error.
 */
public class UploadFileMessage implements TaxiEntity {

	private static final long serialVersionUID = -8010364575917702290L;
	private String status;
	private String message;

	public boolean isOK() {
		return "OK".equalsIgnoreCase(status);
	}

	public String getMessage() {
		return message;
	}
}
