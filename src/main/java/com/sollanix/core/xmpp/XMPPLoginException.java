package com.sollanix.core.xmpp;

/**
 * XMPPLoginException represents a login failure.
 * 
 */
public class XMPPLoginException extends Exception {

	private static final long serialVersionUID = 4875934520208137536L;

	public XMPPLoginException() {
	    // empty constructor
	}

	public XMPPLoginException(String detailMessage) {
	    super(detailMessage);
	}

}
