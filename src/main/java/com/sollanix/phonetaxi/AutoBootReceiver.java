/*
 * Reacts to the boot-completed broadcast: only when Parameters.current_version equals
 * version_macao does it turn off the lock screen and open ExitActivity; otherwise it only logs.
 */
package com.sollanix.phonetaxi;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sollanix.phonetaxi.communication.Parameters;

public class AutoBootReceiver
        extends BroadcastReceiver
{
	private static final String KEYGUARD_SERVICE = null;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			  Log.i("------", "AutoBootReceiver auto boot");   
			  Intent in = new Intent(context, ExitActivity.class);   
	
			  // A receiver's context has no activity task of its own, so starting an activity from
			  // it needs FLAG_ACTIVITY_NEW_TASK.
			  in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
			  if(Parameters.current_version==Parameters.version_macao){
				  KeyguardManager mKeyguardManager =(KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
				  KeyguardManager.KeyguardLock  mKeyguardLock =mKeyguardManager.newKeyguardLock(KEYGUARD_SERVICE);
				  mKeyguardLock.disableKeyguard();
				  context.startActivity(in);   
			  }
			 } 
	

	}
}
