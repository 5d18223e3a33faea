package com.sollanix.start;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The phone's clock for the Device: SystemClock.sleep takes real time, as on a phone (Robolectric
 * only moves its clock on, so the app's loops that sleep between turns would spin). Like the
 * platform's, it goes on sleeping through an interrupt and sets the flag again afterwards. The
 * clock itself moves on with the main looper (Device.step).
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long ms) {
		long end = System.currentTimeMillis() + ms;
		boolean interrupted = false;
		long left;
		while ((left = end - System.currentTimeMillis()) > 0) {
			try {
				Thread.sleep(left);
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
	}
}
