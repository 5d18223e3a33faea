/*
 * Runs one FFZ database update per intent on the IntentService worker thread. doProcess creates an
 * FFZDAO on this service, calls its testdb step, and then calls updateFFZ with the service and the
 * application object. The IntentService stops itself once its queue is empty; binding just returns
 * the instance.
 */
package com.sollanix.phonetaxi.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.sollanix.phonetaxi.TaxiDriverApplication;
import com.sollanix.phonetaxi.dao.FFZDAO;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FFZService extends IntentService {
	private static final String TAG = "FFZService";
	private	MyBinder		mBinder = new MyBinder();

	public FFZService() {
		super("FFZ");
	}

	
	public class MyBinder extends Binder {
    	FFZService getService() {
    		return FFZService.this;
    	}
    }	
	@Override
	public void onHandleIntent(Intent intent) {
		System.out.println("FFZService");
		doProcess(intent);
	}
	/**
	 * Formats epoch milliseconds as yyyy-MM-dd in the device's default time zone; for example, 0
	 * gives 1970-01-01 when that zone is UTC. Returns null if formatting throws.
	 */
	public String getLongDate(long millSec)
	{
		String date = null;
		try {
			// A new formatter is built per call because SimpleDateFormat is not thread-safe.
			SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd");
			Date datetime = new Date(millSec);
			date = simpledateformat.format(datetime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
	private void doProcess(Intent intent) {
		TaxiDriverApplication app = (TaxiDriverApplication) getApplication();
		FFZDAO dao = new FFZDAO(this);
		// testdb runs first, then updateFFZ, both on the same DAO.
		dao.testdb();
		dao.updateFFZ(this,app);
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
