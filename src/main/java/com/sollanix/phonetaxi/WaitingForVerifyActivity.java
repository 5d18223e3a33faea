/*
 * Holds the user on a full-screen waiting screen and sends them to LoginUSActivity when the next
 * button is tapped or when a broadcast with the is_approved action arrives. onCreate registers the
 * receiver before starting CheckApprovedService, so the receiver is already listening when the
 * service starts, and onDestroy unregisters it. Back presses are ignored, so these two paths are
 * the way forward from this screen.
 */
package com.sollanix.phonetaxi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.markupartist.android.widget.ActionBar;
import com.sollanix.phonetaxi.service.CheckApprovedService;

public class WaitingForVerifyActivity extends Activity{
	public static final String TAG = "WaitingForVerifyActivity";
	/**
	 * Action the receiver filters on; a sender must use this exact string for the screen to
	 * advance.
	 */
	public final static String is_approved="is_approved";
	private boolean isPaused=false;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because requesting a window feature after content has
		// been set throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 


		setContentView(R.layout.activity_waitingforverify);
		initUI();
		registerReceiver();
		startService();
	}

	private BroadcastReceiver myReceiver;//广播接收器
	private void registerReceiver(){
		IntentFilter filter=new IntentFilter();
		filter.addAction(is_approved);
		myReceiver=new MyReceiver();
		registerReceiver(myReceiver, filter);
	}
	private void startService(){
		System.out.println("start Approved Service");
		Intent intent=new Intent();
		intent.setClass(this, CheckApprovedService.class);
		Log.d(TAG, "prepare to start CheckApprovedService.");
		startService(intent);
		Log.d(TAG, "start CheckApprovedService ok!");
		
	}
	private class MyReceiver extends BroadcastReceiver {

		/**
		 * Any broadcast matching the filter opens the login screen; the intent's extras are not
		 * read.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent loginIntent = new Intent(WaitingForVerifyActivity.this, LoginUSActivity.class);
			startActivity(loginIntent);
		}
	} 
	@Override
	protected void onDestroy() { 
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		// The guard avoids unregistering a receiver that is not registered, which throws
		// IllegalArgumentException, and clearing the field makes a repeat pass a no-op.
		if (myReceiver!=null) {
			unregisterReceiver(myReceiver);
			myReceiver=null;
		} 
		
	}
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
		isPaused=true;
	}
	@Override
	protected void onStop() {
		Log.d(TAG, "onStop()");
		super.onStop();
		isPaused=true;
	}
	@Override
	protected void onResume() 
	{
		Log.d(TAG, "onResume()");
		super.onResume();
	}

	/**
	 * Needs setContentView to have run first; otherwise findViewById returns null and the
	 * setCenterText call throws.
	 */
	private void initUI(){
		ActionBar mActionBar = (ActionBar) findViewById(R.id.actionbar);
		mActionBar.setCenterText(R.string.defaultWarningTitle);
		
		Button next_button = (Button)this.findViewById(R.id.next_button);
		next_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(WaitingForVerifyActivity.this, LoginUSActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// back navigation is disabled on this screen
	}

}
