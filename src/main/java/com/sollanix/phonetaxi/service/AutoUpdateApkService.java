/*
 * Keeps a silent APK auto-updater running. Each non-null start command builds a SilentAutoUpdate
 * on the application context, registers this service as its observer, sets a 300000 ms
 * (five-minute) check interval and enables mobile-data updates. The library then reports progress
 * through update() as string messages, which are only logged. START_STICKY asks the system to
 * recreate the service after it is killed, and the binder just hands the service instance back to
 * callers in the same package.
 */
package com.sollanix.phonetaxi.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lazydroid.autoupdateapk.SilentAutoUpdate;

import java.util.Observable;
import java.util.Observer;

public class AutoUpdateApkService extends Service implements Observer{
	private static final String TAG = "AutoUpdateApkService";
	private MyBinder	mBinder = new MyBinder();	
    private SilentAutoUpdate aua;
    
    public class MyBinder extends Binder {
    	AutoUpdateApkService getService() {
    		return AutoUpdateApkService.this;
    	}
    }    
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG,"start onStartCommand~~~");
		Log.d(TAG,"intent="+intent+",flags="+flags+",startId="+startId);
		// A sticky restart can deliver a null intent, and in that case no updater is built.
		if(intent!=null){
			autoUpdateListener(intent);
		}
		return START_STICKY;
	}
	protected void autoUpdateListener(Intent intent) {
		Log.d(TAG,"autoUpdateListener()");
        try {
        	// Each start command replaces the updater held in this field with a new one.
        	aua = new SilentAutoUpdate(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
        aua.addObserver(this);
        // 300000 ms is 5 × 60 × 1000, so checks are five minutes apart.
        aua.setUpdateInterval(300000L);
        SilentAutoUpdate.enableMobileUpdates();
	}	
	@Override	
	public void update(Observable observable, Object data) {
        // data is cast to String, so the observable must send String messages. Both known keys are
        // compared without regard to case.
        if (((String)data).equalsIgnoreCase("autoupdate_got_update")) {
            Log.i("AutoUpdateApkActivity", "Have just received update!");
        }
        if (((String)data).equalsIgnoreCase("autoupdate_have_update")) {
            Log.i("AutoUpdateApkActivity", "There's an update available!");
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
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG,"start onUnbind~~~");
		return super.onUnbind(intent);
	}

	
	
}
