/*
 * Stand-in for the lazydroid AutoUpdateApk library (com.lazydroid.autoupdateapk.SilentAutoUpdate),
 * which no reachable registry serves. Written from this app's caller (AutoUpdateApkService): an
 * Observable that checks for an update on the main thread's handler at the interval it is
 * given. No update server exists, so every check reports NO_UPDATE to the observers (never
 * "autoupdate_got_update" or "autoupdate_have_update").
 */
package com.lazydroid.autoupdateapk;

import android.content.Context;
import android.os.Handler;
import java.util.Observable;

public class SilentAutoUpdate extends Observable {
	/** What each check reports: there is no update. */
	public static final String NO_UPDATE = "autoupdate_no_update";
	private static final long DEFAULT_INTERVAL = 3 * 60 * 60 * 1000L;
	private static boolean sMobileUpdates;
	private final Handler mHandler;
	private long mInterval = DEFAULT_INTERVAL;
	private final Runnable mCheck = new Runnable() {
		@Override
		public void run() {
			setChanged();
			notifyObservers(NO_UPDATE);
			mHandler.postDelayed(this, mInterval);
		}
	};

	public SilentAutoUpdate(Context context) {
		mHandler = new Handler(context.getMainLooper());
		mHandler.postDelayed(mCheck, mInterval);
	}

	/** Checks every interval milliseconds from now on. */
	public void setUpdateInterval(long interval) {
		mInterval = interval;
		mHandler.removeCallbacks(mCheck);
		mHandler.postDelayed(mCheck, interval);
	}

	/** Allows checks over mobile data too; kept as a flag, since checks use no network here. */
	public static void enableMobileUpdates() {
		sMobileUpdates = true;
	}
}
