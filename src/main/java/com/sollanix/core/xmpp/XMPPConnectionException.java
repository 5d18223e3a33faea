package com.sollanix.core.xmpp;

/**
 * XMPPConnectionException represents a connection failure.
 * 
 */
public class XMPPConnectionException extends Exception {

	private static final long serialVersionUID = 4875950220208137536L;

	public XMPPConnectionException() {
	    // empty constructor
	}

	public XMPPConnectionException(String detailMessage) {
	    super(detailMessage);
	}

}
