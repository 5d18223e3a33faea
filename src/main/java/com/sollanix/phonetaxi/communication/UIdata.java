/*
 * Holds only a private log tag and declares no other members.
 */
package com.sollanix.phonetaxi.communication;

public class UIdata {
	
	private static final String TAG = "UIdata";
}
