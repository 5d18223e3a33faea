/*
 * Waits in the background for the server to approve this device's account. onHandleIntent runs on
 * the IntentService worker thread and polls the check_account_is_approved web service, keyed by
 * the Wi-Fi MAC address. It repeats every 7 seconds until a call succeeds. On success it
 * broadcasts WaitingForVerifyActivity.is_approved when that activity is in front, and otherwise
 * posts a notification that opens LoginUSActivity. The volatile stopThread flag, set in onDestroy,
 * is the other way out of the loop.
 */
package com.sollanix.phonetaxi.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.sollanix.core.util.CommonUtil;
import com.sollanix.core.util.SystemUtil;
import com.sollanix.phonetaxi.LoginUSActivity;
import com.sollanix.phonetaxi.R;
import com.sollanix.phonetaxi.TaxiDriverApplication;
import com.sollanix.phonetaxi.WaitingForVerifyActivity;
import com.sollanix.phonetaxi.communication.RequestResult;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.util.HttpClientUtil;

import java.util.HashMap;
import java.util.Map;

public class CheckApprovedService extends IntentService {

	private static final String TAG = "OrderCancelService";
	private	MyBinder		mBinder = new MyBinder();
	/**
	 * Written by onDestroy on the main thread and read by the polling loop on the worker thread;
	 * volatile makes that write visible to the loop.
	 */
	private volatile boolean stopThread = false;
	public CheckApprovedService() {
		super("OrderCancelService");
	}
    public class MyBinder extends Binder {
    	CheckApprovedService getService() {
    		return CheckApprovedService.this;
    	}
    }	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG,"start IBinder~~~");
		return mBinder;
	}
	@Override
	public void onCreate() {
		Log.d(TAG,"OrderCancelService start onCreate~~~");
		super.onCreate();
	}
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG,"OrderCancelService start onStart~~~");
		super.onStart(intent, startId);
	}
	@Override
	public void onDestroy() {
		Log.d(TAG,"start onDestroy~~~");
		stopThread = true;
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
		doing(intent);
	}

	private void doing(Intent intent) {
		System.out.println("handleOrderCancel");
		// poll the server until the account is approved
		while(!stopThread){
			Map<String, Object> params = new HashMap<String, Object>();
			// The account is identified by the device's Wi-Fi MAC address, read again on each
			// attempt.
			params.put("accountid", SystemUtil.getWiFiMacAddress(this));
			RequestResult<String> result = HttpClientUtil.performWEBSERVICEOneRow("check_account_is_approved", params, String.class, this);
			// Any unsuccessful result, whatever its cause, counts as not yet approved and is
			// retried after 7 seconds.
			if(!result.isSuccess()){
				SystemClock.sleep(7000L);
				continue;
			}
			else{
				// The activity on top picks the channel: an open waiting screen is told by
				// broadcast so it can react at once, otherwise the user is told through the status
				// bar.
				if(CommonUtil.isTopActivity(this, "com.sollanix.phonetaxi.WaitingForVerifyActivity")){//is on the top
					Intent bIntent = new Intent();
					bIntent.setAction(WaitingForVerifyActivity.is_approved);
					Log.d(TAG,"send Broadcast");
					sendBroadcast(bIntent);
				}
				else{//not on the top
					showNotification(intent);
				}
				// One success ends the loop, so approval is reported once per handled intent.
				break;
			}
		}
	}
	private void showNotification(Intent intent) {
		Log.d(TAG,"Show Notification!");
		try {	
			NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE); 		    
			Resources res = getApplicationContext().getResources();
			// Create Notification
			String subject = res.getString(R.string.approved_sub);
			String body = res.getString(R.string.approved_content);			
			Notification notification = new Notification(R.drawable.ic_launcher, subject, System.currentTimeMillis());
			// Plays the default sound, and FLAG_AUTO_CANCEL removes the notification when it is
			// tapped.
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// Create Pending Intents
			Intent newIntent = new Intent(getBaseContext(),LoginUSActivity.class);				
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// An action built from the current time makes this intent differ from earlier ones, so
			// FLAG_UPDATE_CURRENT does not reuse an older pending intent.
			newIntent.setAction(Long.toString(System.currentTimeMillis()));		       
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
			// Set Notification information:
			notification.setLatestEventInfo(this, subject, body, contentIntent);
			// Send Notification:
			TaxiDriverApplication app = (TaxiDriverApplication)getApplication();		
			// A fresh id per notification keeps it from replacing earlier notifications posted
			// under other ids.
			int id = Preferences.getNextNotificationID(app);
			Log.d(TAG,"notification id ="+id);
			manager.notify(id, notification);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}		
}
