/*
 * Receives audio announcements from a paired translation device over TCP. Each non-null start
 * command starts a worker thread that listens on port 51708. For each client whose address matches
 * the remote IP setting, the worker reads one line: an audio URL, "!@#$", and a name. It downloads
 * the audio into a cache folder on external storage, stores the file path and name in Preferences,
 * and posts message 0 to screenHandler. That handler wakes the screen, disables the keyguard and,
 * if MainActivity is in front, broadcasts play_audio_from_translation.
 */
package com.sollanix.phonetaxi.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.sollanix.core.util.CommonUtil;
import com.sollanix.core.util.SystemUtil;
import com.sollanix.core.xmpp.WebServicesUtil;
import com.sollanix.phonetaxi.MainActivity;
import com.sollanix.phonetaxi.TaxiDriverApplication;
import com.sollanix.phonetaxi.preferences.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;

public class SocketService extends Service {
	private static final String TAG = "SocketService";
	private MyThread myThread;
	/**
	 * Shared between the worker, which creates it and accepts on it, and onDestroy, which closes
	 * it.
	 */
	private ServerSocket serverSocket;
	private	MyBinder		mBinder = new MyBinder();
	/**
	 * The last parsed message, written by the worker thread.
	 */
	private String[] words;

    /**
     * Created when the service object is built, so it is tied to the main thread's looper and the
     * UI calls below run on that thread.
     */
    private Handler screenHandler = new Handler()
    {
      public void handleMessage(Message msg)
      {
        super.handleMessage(msg);
        if ((msg.what == 0)) {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);;
            // The screen-on and keyguard steps run only when the screen is off. The broadcast
            // below is sent either way.
            if (!pm.isScreenOn())
            {
                System.out.println("Do Screen On");
          	  PowerManager.WakeLock wakeLock = pm.newWakeLock(
          			  PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP
          			  ,"ScreenOnWakeLock");
                // 开屏
                wakeLock.acquire();
                // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire. Releasing right away
                // leaves it under the normal screen timeout instead of holding it on.
                wakeLock.release();
                KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unlock");
                // Disables the keyguard so the announcement is visible without unlocking.
                kl.disableKeyguard();
            }
            
    		if(CommonUtil.isTopActivity(SocketService.this, "com.sollanix.phonetaxi.MainActivity")){//is on the top
    			Intent bIntent = new Intent();
    			bIntent.setAction(MainActivity.play_audio_from_translation);
    			Log.d(TAG,"send Broadcast");
    			sendBroadcast(bIntent);
    		}
        }   
      }
    };	
    public class MyBinder extends Binder {
    	SocketService getService() {
    		return SocketService.this;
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
	class FileCache {

		/**
		 * Files go to TaxiDriver/Media/TaxiAudio on external storage, and the constructor creates
		 * that folder if it is absent.
		 */
		private File cacheDir = new File(Environment.getExternalStorageDirectory(),"TaxiDriver/Media/TaxiAudio");

		public FileCache(Context context){
			Log.d("FileCache","cacheDir:"+cacheDir);
			if(!cacheDir.exists())
				cacheDir.mkdirs();
		}

		public File getFile(String url){

			// The given name is used as a path relative to the cache folder.
			File f=new File(cacheDir,url);
			return f;

		}

		public void clear(){
			File[] files = cacheDir.listFiles();
			for(File f:files)
				f.delete();
		}
	}	
	
	private class MyThread extends Thread { 
		private Intent mIntent;
		
		public MyThread(Intent intent) {
			mIntent = intent;
		}

		public void run() {
			try {
				Log.d(TAG, "S: Connecting...");
				/**
				 * Listen for incoming connections
				 */
				serverSocket = new ServerSocket(51708);
				System.out.println(SystemUtil.getWIFIip(SocketService.this)+":"+51708);
				while (!this.isInterrupted()) {
					// Blocks until a client connects. Once onDestroy closes the socket, accept
					// throws and the outer catch ends the thread.
					Socket client = serverSocket.accept();
					Log.d(TAG, "S: Receiving...");
					try {
						// Only the translation device at the remote IP setting may announce audio.
						String remoteIP = Preferences.getRemoteIP(SocketService.this);
						// An empty setting rejects every client. The continue still passes through
						// finally, so the rejected socket is closed.
						if(remoteIP.equals("") || !client.getInetAddress().equals(InetAddress.getByName(remoteIP)))
							continue;
						/**
						 * Receive from client: audio URL and name, separated by "!@#$"
						 */
						BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
						String str = in.readLine();
						words = CommonUtil.split(str,"!@#$");
						System.out.println(words[0]);
						System.out.println(words[1]);
						if(words[0].startsWith("https://")) 
							words[0] = words[0].replaceAll("https://","http://");
						FileCache fc = new FileCache(SocketService.this);
						// The current time in milliseconds gives each download a distinct name of
						// the form get<millis>.mp3.
						File incomeFile= fc.getFile("get"+
								Calendar.getInstance().getTimeInMillis()+".mp3");
						if(incomeFile.exists())
							incomeFile.delete();
						String local_filepath =incomeFile.getAbsolutePath();
						// The download runs on this worker thread. If it throws, the preferences
						// below are not written and no message is sent.
						WebServicesUtil.downloadFile(words[0],local_filepath,SocketService.this);

						TaxiDriverApplication app = (TaxiDriverApplication)getApplication();	
						Preferences.setAudio_File_Path(app,local_filepath);
						Preferences.setPA_Name_CHT(app,words[1]);
						// Hands off to screenHandler on the main thread, where the wake-up and
						// broadcast happen.
						screenHandler.sendEmptyMessage(0);
						Log.d(TAG, "S: Received: '" + str + "'");
					} catch (Exception e) {
						Log.d(TAG, "S: Error");
						e.printStackTrace();
					} finally {
						// Each connection handles a single line and is then closed, whether it was
						// accepted, rejected or failed.
						client.close();
						Log.d(TAG, "S: Done.");
					}
				}
			} catch (Exception e) {
				System.out.println("S: Error");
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
		if(myThread != null){
			myThread.interrupt();
			// Clearing the field lets a later start command create a fresh worker.
			myThread = null;
		}
		// interrupt() does not end a thread waiting in accept(): closing the socket does.
		try {
			if(serverSocket != null)
				serverSocket.close();
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG,"start onUnbind~~~");
		return super.onUnbind(intent);
	}	
}
