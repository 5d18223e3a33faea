/*
 * Schedules a nightly reboot that waits until the driver has no orders. handleReboot, run on the
 * IntentService worker, starts a Timer whose own thread fires first at the coming midnight and
 * then every 24 hours. Each firing either reboots through reboot() or only arms the needreboot
 * flag for the next day. reboot() polls every 10 seconds and calls SystemUtil.rebootSystem once
 * Preferences holds neither a current nor a previous order.
 */
package com.sollanix.phonetaxi.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.sollanix.core.util.SystemUtil;
import com.sollanix.phonetaxi.preferences.Preferences;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class RebootService extends IntentService {

	private static final String TAG = "RebootService";
	private	MyBinder		mBinder = new MyBinder();
	private volatile boolean stopThread = false;
	/**
	 * Shared between handleReboot and the timer thread; it decides whether a given firing reboots
	 * or only arms the next one.
	 */
	private boolean needreboot = false;
	public RebootService() {
		super("RebootService");
	}
    public class MyBinder extends Binder {
    	RebootService getService() {
    		return RebootService.this;
    	}
    }	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG,"start IBinder~~~");
		return mBinder;
	}
	@Override
	public void onCreate() {
		Log.d(TAG,"RebootService start onCreate~~~");
		super.onCreate();
	}
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG,"RebootService start onStart~~~");
		super.onStart(intent, startId);
	}
	@Override
	public void onDestroy() {
		Log.d(TAG,"start onDestroy~~~");
		super.onDestroy();
	}
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG,"start onUnbind~~~");
		return super.onUnbind(intent);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		Log.d(TAG,"onHandleIntent");
		handleReboot(intent);
	}

	private void handleReboot(Intent intent) {
		System.out.println("handleReboot");
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		// Calendar is lenient, so second 60 rolls over: at 15:00 the target becomes 00:00:00 of
		// the next day, nine hours ahead. Milliseconds keep their current value.
		cal.set(Calendar.SECOND, 60);
		Timer timer = new Timer();
		if(cal.getTimeInMillis() > System.currentTimeMillis())
		{
			System.out.println("now="+System.currentTimeMillis());
			System.out.println("reboottime="+cal.getTimeInMillis());
			// The last step divides by 60.0 so the hours keep their fraction: 570 minutes prints
			// 9.5.
			System.out.println("need wait "+(cal.getTimeInMillis()-System.currentTimeMillis())/1000/60/60.0+" hours");
			needreboot = true;
		}
		else{//當天不要執行，明天再執行
			needreboot = false;
		}
		Log.d(TAG,"needreboot:"+needreboot);
		// The Timer runs on its own thread, which keeps firing after onHandleIntent returns. The
		// period 1000*60*60*24 is 86,400,000 ms, one day.
		timer.schedule(new TimerTask() {
				@Override
				public void run() {
					System.out.println("Try to reboot!");
					if(needreboot){
						reboot();
					}
					else{
						needreboot = true;//明天需要執行
					}
				}
		   }, cal.getTime(), 1000*60*60*24);
	}

	private void reboot() {
		System.out.println("Ready to Reboot");
		// This loop runs on the timer thread, so waiting here delays later timer firings rather
		// than the IntentService.
		while(!stopThread){
			// Both the current and the previous order must be absent before rebooting.
			if(Preferences.getCurrentOrder(this) == null
					&& Preferences.getPreviousOrder(this) == null){
				System.out.println("Real Reboot");
				// Set before the reboot call, so the loop ends even if that call returns.
				stopThread = true;
				SystemUtil.rebootSystem();
			}
			else{
				System.out.println("Have order, reboot later");
				SystemClock.sleep(10000L);
			}
		}
	}	
}
