/*
 * Keeps mobile data connected. Each non-null start command starts a worker thread that checks
 * NetworkUtil.isConnected every 10 seconds. When the device is offline, the worker calls
 * NetworkUtil.setMobileDataEnabled with the intent the worker was started with. No preference
 * gates the worker and no foreground notification is shown. onDestroy interrupts the newest
 * worker.
 */
package com.sollanix.phonetaxi.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.sollanix.core.util.NetworkUtil;

public class NetworkService extends Service {
	private static final String TAG = "NetworkService";
	/**
	 * Each start command replaces this reference, so it points to the most recently started
	 * worker.
	 */
	private MyThread myThread;
	private	MyBinder		mBinder = new MyBinder();
    public class MyBinder extends Binder {
    	NetworkService getService() {
    		return NetworkService.this;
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
		myThread = new MyThread(intent);
		myThread.start();
	}
    private class MyThread extends Thread { 
		/**
		 * The start intent is kept so the data-enabling call can receive it.
		 */
		private Intent mIntent;
    	public MyThread(Intent intent) {
    		mIntent = intent;
		}
		@Override
    	public void run(){
    		try {
        		Log.d(TAG,"start a new thread");
    			boolean isnetwork_connected;
    			while (!this.isInterrupted()) {
    				// SystemClock.sleep defers an interrupt until it returns, so the worker exits
    				// at the loop test up to 10 seconds after interrupt().
    				SystemClock.sleep(10000L);
    				isnetwork_connected = NetworkUtil.isConnected(NetworkService.this);
    				if(!isnetwork_connected){
    					// Skips the enable call when the service was stopped during the sleep.
    					if(!this.isInterrupted())
    					NetworkUtil.setMobileDataEnabled(NetworkService.this,mIntent, true);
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
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG,"start onUnbind~~~");
		return super.onUnbind(intent);
	}
}
