/*
 * Stand-in for aSmack's org.jivesoftware.smack.SmackAndroid, which the served smack 3.2.1 jar
 * lacks. On a JVM host (Robolectric) the served smack needs no Android-specific setup, so
 * init(Context) only returns the one instance.
 */
package org.jivesoftware.smack;

import android.content.Context;

public final class SmackAndroid {
	private static SmackAndroid sInstance;

	private SmackAndroid() {
	}

	public static synchronized SmackAndroid init(Context context) {
		if (sInstance == null) {
			sInstance = new SmackAndroid();
		}
		return sInstance;
	}
}
