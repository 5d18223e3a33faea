/*
 * Keeps Bluetooth switched on while the app wants it. onCreate puts the service in the foreground
 * with an ongoing notification that opens LoginActivity. Each non-null start command starts a
 * worker thread when Preferences.needStartBluetooth allows it. The worker wakes every 10 seconds,
 * reads the default adapter's state through BluetoothUtil, and asks it to enable Bluetooth
 * whenever it is off. onDestroy interrupts the newest worker and removes the foreground
 * notification.
 */
package com.sollanix.phonetaxi.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.sollanix.core.util.BluetoothUtil;
import com.sollanix.phonetaxi.LoginActivity;
import com.sollanix.phonetaxi.R;
import com.sollanix.phonetaxi.TaxiDriverApplication;
import com.sollanix.phonetaxi.preferences.Preferences;

public class BluetoothService extends Service {
	private static final String TAG = "BluetoothService";
	/**
	 * Each allowed start command creates a new worker, and this field then refers to the newest
	 * one. onDestroy interrupts only that reference.
	 */
	private MyThread myThread;
	private	MyBinder		mBinder = new MyBinder();
    private NotificationManager mNotificationManager;
    private Notification mNotification;  
    public class MyBinder extends Binder {
    	BluetoothService getService() {
    		return BluetoothService.this;
    	}
    }
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG,"start onStartCommand~~~");
		Log.d(TAG,"intent="+intent+",flags="+flags+",startId="+startId);
		if(intent!=null){
			running(intent);
		}
		return START_STICKY;	
	}	
	protected void running(Intent intent) { 
		// The preference is read at every start command, so changing it affects only later starts,
		// not a worker that is already running.
		boolean isNeedStart = Preferences.needStartBluetooth(this);
		if(isNeedStart){
			myThread = new MyThread(intent);
			myThread.start();
		}
	}
    private class MyThread extends Thread { 
		private Intent mIntent;
    	public MyThread(Intent intent) {
    		mIntent = intent;
	
		}
		@Override
    	public void run(){
    		try {
        		Log.d(TAG,"start a new thread");
    			boolean isbluetooth_enable;
    			while (!this.isInterrupted()&&!this.isInterrupted()) {
    				// SystemClock.sleep does not throw on interrupt; it defers the interrupt until
    				// it returns. The thread therefore ends at the loop test within about 10
    				// seconds of interrupt().
    				SystemClock.sleep(10000L);
    				isbluetooth_enable = BluetoothUtil.getDefaultAdapter().isEnabled();
    				Log.d(TAG,"bluetooth state enable:"+isbluetooth_enable);
    				if(!isbluetooth_enable){
    					// Rechecked after the state read, so an interrupt that arrived during the
    					// sleep skips this iteration's enable call.
    					if(!this.isInterrupted())
    					BluetoothUtil.setBluetoothEnabled(BluetoothUtil.getDefaultAdapter(), true);
    				}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }	
    
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG,"start IBinder~~~");
		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.d(TAG,"start onCreate~~~");
		super.onCreate();
		setUpAsForeground();
	}
	private void setUpAsForeground() {
		// Tapping the notification opens LoginActivity. FLAG_UPDATE_CURRENT reuses a matching
		// pending intent and replaces its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 
				0, new Intent(getApplicationContext(), LoginActivity.class), 
				PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification = new Notification();
		mNotification.tickerText = "startForeground";
		mNotification.icon = R.drawable.ic_launcher;
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		mNotification.icon = R.drawable.ic_launcher;
		mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);	
		mNotification.setLatestEventInfo(getApplicationContext(), "", "startForeground", pendingIntent);
		// The id comes from Preferences.getNextNotificationID, the same source
		// CheckApprovedService uses for its notifications.
		startForeground(Preferences.getNextNotificationID((TaxiDriverApplication) getApplication()), mNotification);
	}

	
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG,"start onStart~~~");
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG,"start onDestroy~~~");
		super.onDestroy();
		// Clearing the field lets a later start command create a fresh worker.
		if(myThread != null){
			myThread.interrupt();
			myThread = null;
		}
		// Passing true also removes the ongoing notification from the status bar.
		stopForeground(true);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG,"start onUnbind~~~");
		return super.onUnbind(intent);
	}
}
