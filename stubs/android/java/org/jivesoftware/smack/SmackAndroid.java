/*
 * Stand-in for aSmack's org.jivesoftware.smack.SmackAndroid, which the served smack 3.2.1 jar
 * lacks. On a JVM host (Robolectric) the served smack needs one thing set up: its debugger (the
 * app turns XMPPConnection.DEBUG_ENABLED on) must be the console one, as aSmack's writes to the
 * log, since smack's default debugger opens a window. init(Context) does that and returns the one
 * instance.
 */
package org.jivesoftware.smack;

import android.content.Context;

public final class SmackAndroid {
	private static SmackAndroid sInstance;

	private SmackAndroid() {
	}

	public static synchronized SmackAndroid init(Context context) {
		if (sInstance == null) {
			System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
			sInstance = new SmackAndroid();
		}
		return sInstance;
	}
}
