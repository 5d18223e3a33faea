/*
 * Fetches pickup and destination audio clips, plus a service fee clip when enabled, into a folder
 * on external storage. Once every part is ready, it plays them as a sequence twice. playVoices
 * issues the requests, and download either reuses a cached file at once or starts a DownloadThread
 * that reports back on the UI thread. Three ready flags and three path fields act as a join:
 * playNandS plays only when all three flags are set, then clears them and the paths for the next
 * order. The service part joins only when the constructor's flag_controler is true; otherwise its
 * flag stays set. A missing, malformed or failed part is marked ready with an empty path, so the
 * rest plays without it.
 */
package com.sollanix.phonetaxi.helper;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.sollanix.core.xmpp.WebServicesUtil;
import com.sollanix.phonetaxi.MainUSActivity;
import com.sollanix.phonetaxi.bean.Order;
import com.sollanix.phonetaxi.util.HttpClientUtil;

import java.io.File;

/**
 * Downloads pickup, destination and service fee audio files and plays them
 */
public class DownloadAudioUSHelper implements DownloadAudio {
	private boolean isnearbyOK=false;
	/**
	 * Starts true so that, with flag_controler off, the service part never holds up playback.
	 */
	private boolean isserviceOK=true;
	/**
	 * Ready flag for the destination part, type "D".
	 */
	private boolean isdes_nearbyOK=false;
	private String nearbypath="";
	private String des_nearbypath="";
	private String servicepath="";
	private static final String TAG = "DownloadAudioHelper";
	private DownloadThread thread;
	private MainUSActivity activity;
	/**
	 * When true, the service fee clip is requested, waited for and played. The constructor then
	 * clears isserviceOK so the join waits for it.
	 */
	private boolean mflag_controler=false;
	public DownloadAudioUSHelper(MainUSActivity mActivity,boolean flag_controler) {
		activity = mActivity;	
		mflag_controler=flag_controler;
		if(mflag_controler){
			isserviceOK=false;
		}
	}

	public void playVoices(Order order) {
		download(order.getFileurl(),1,"N");
		// getDestination_fileurl must not be null. An empty destination counts as ready at once
		// with no path, and the parts already here play.
		if(!order.getDestination_fileurl().equals("")){
			download(order.getDestination_fileurl(),1,"D");
		}else{
			isdes_nearbyOK=true;
			playNandS();
		}
		// Service fee audio is requested only when flag_controler is set and the order names a
		// file; with flag_controler set and no file, that part is ready at once.
		if(mflag_controler&&order.getServicefeeAudioName()!=null){
			download(HttpClientUtil.getRemoteAudioPath(activity) + order.getServicefeeAudioName(),1,"S");
		}else if(mflag_controler){
			isserviceOK=true;
			playNandS();
		}
	}
	/**
	 * plays nearby, destination and service audio twice once all are ready
	 */
	private void playNandS(){
		System.out.println("playNandS");
		// Worked case with flag_controler off, a cached pickup clip P and an empty destination.
		// The "N" call marks P ready, but this check fails on the destination. The
		// empty-destination branch then marks it ready, and the sequence P, P plays.
		if(isnearbyOK&&isserviceOK&&isdes_nearbyOK){
				if(!nearbypath.equals("")){
					activity.playPickupVoice(nearbypath);				
					// The activity keeps the last pickup and destination paths handed to it.
					activity.nearbypath=nearbypath;				
				}
				if(!des_nearbypath.equals("")){
					// The literal "go" is passed to playPickupVoice ahead of each destination
					// clip.
					activity.playPickupVoice("go");
					activity.playPickupVoice(des_nearbypath);				
					activity.des_nearbypath=des_nearbypath;				
				}
				// servicepath is checked together with flag_controler, so the clip plays only when
				// the service part is enabled.
				if(!servicepath.equals("")&&mflag_controler){
					activity.playPickupVoice(servicepath);					
				
				}
				if(!nearbypath.equals("")){
					activity.playPickupVoice(nearbypath);					
				}
				if(!des_nearbypath.equals("")){
					activity.playPickupVoice("go");
					activity.playPickupVoice(des_nearbypath);					
				}
				if(!servicepath.equals("")&&mflag_controler){
					activity.playPickupVoice(servicepath);					
				
				}
				isnearbyOK=false;
				// With flag_controler off, isserviceOK stays true, which keeps the service part
				// out of the next join.
				if(mflag_controler){
					isserviceOK=false;	
				}
				isdes_nearbyOK=false;
				nearbypath="";
				servicepath="";		
				des_nearbypath="";		
		}		
	}
	/**
	 * Type "" plays the file playTimes times directly, while "N", "D" and "S" feed the join. In
	 * the cached branch, any other non-empty type is handled as "S".
	 */
	public void download(String fileurl,int playTimes,String type) {		
		Log.d(TAG, "fileurl=" + fileurl);
		// Sets the flag without calling playNandS, so playback waits for another part's call.
		if (fileurl == null || fileurl.indexOf("/") == -1) {
			if(type.equals("N")){
				isnearbyOK=true;
			}else if(type.equals("S")){			
				isserviceOK=true;				
			}else if(type.equals("D")){
				isdes_nearbyOK=true;
			}
			return;
		}
		FileCache fc = new FileCache(activity);
		String filename = fileurl.substring(fileurl.lastIndexOf("/") + 1);
		File incomeFile = fc.getFile(filename);
		if (incomeFile.exists()) {
			System.out.println("File exist!");
			if(type.equals("")){
				play(incomeFile.getAbsolutePath(),playTimes);
			}else if(type.equals("N")){			
				isnearbyOK=true;
				nearbypath=incomeFile.getAbsolutePath();
				playNandS();
			}else if(type.equals("D")){	
				isdes_nearbyOK=true;
				des_nearbypath=incomeFile.getAbsolutePath();
				playNandS();
			}else{			
				isserviceOK=true;	
				servicepath=incomeFile.getAbsolutePath();
				playNandS();
			}	
			return;
		}
		
			final String local_filepath = incomeFile.getAbsolutePath();
			// Replaces the thread field, so onDestroy reaches only the latest download.
			thread = new DownloadThread(fileurl, local_filepath,playTimes,type);
			thread.start();		
	}

	private void play(String absolutePath,int mPlayTimes) {
		for(int i=0;i<mPlayTimes;i++){
			activity.playPickupVoice(absolutePath);
		}
	}

	/**
	 * Interruption is checked only before a download begins, so one already running completes and
	 * still reports.
	 */
	public void onDestroy() {
		if (thread != null)
			thread.interrupt();
	}

	private class DownloadThread extends Thread {
		private String mFileurl;
		private String mLocal_filepath;
		private int mPlayTimes;
		private String mtype;
		
		public DownloadThread(String fileurl, String local_filepath,int playTimes,String type) {
			mFileurl = fileurl;
			mLocal_filepath = local_filepath;
			mPlayTimes=playTimes;
			mtype=type;
		}

		@Override
		public void run() {
			super.run();
			if (isInterrupted()) {
				return;
			}
			try {
				// Writes to the cache path computed in download and returns whether it succeeded.
				final boolean isok=WebServicesUtil.downloadFile(mFileurl, mLocal_filepath,activity);
				FileCache fc = new FileCache(activity);
				String filename = mFileurl.substring(mFileurl.lastIndexOf("/") + 1);
				final File incomeFile = fc.getFile(filename);
				// An empty file is deleted so the next request downloads it again, and counts as a
				// failed download.
				if(isok&&incomeFile.length()==0){
					incomeFile.delete();
				}
				if (incomeFile.exists()&&isok) {
					System.out.println("===================="+incomeFile.length());
					// Flags, paths and playback are all handled on the UI thread.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							System.out.println("activity.runOnUiThread");
						// XXX play audio
							if(mtype.equals("")){
								play(incomeFile.getAbsolutePath(),mPlayTimes);
							}else if(mtype.equals("N")){			
								isnearbyOK=true;
								nearbypath=incomeFile.getAbsolutePath();
								playNandS();								
							}else if(mtype.equals("D")){			
								isdes_nearbyOK=true;
								des_nearbypath=incomeFile.getAbsolutePath();
								playNandS();								
							}else{			
								isserviceOK=true;	
								servicepath=incomeFile.getAbsolutePath();
								playNandS();
							}								
						}
					});
				}else{
					// A failed download marks the part ready with no path, on the UI thread as
					// well.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// A failed direct-play request (type "") does nothing.
							if(mtype.equals("")){				
							}else if(mtype.equals("N")){			
								isnearbyOK=true;
								playNandS();
							}else if(mtype.equals("D")){			
								isdes_nearbyOK=true;
								playNandS();
							}else{			
								isserviceOK=true;	
								playNandS();
							}	
						}
					});
					return;
				}
			} catch (Exception e) {
				// The exception is printed, and this part's flag stays as it was.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cache folder Taxidriver/Media/TaxiAudio under external storage, created if missing whenever
	 * a FileCache is built. The context is not read.
	 */
	class FileCache {

		private File cacheDir = new File(Environment.getExternalStorageDirectory(),"Taxidriver/Media/TaxiAudio");

		public FileCache(Context context) {
			Log.d("FileCache", "cacheDir:" + cacheDir);
			if (!cacheDir.exists())
				cacheDir.mkdirs();
		}

		/**
		 * Builds the path only; the file need not exist.
		 */
		public File getFile(String filename) {
			File f = new File(cacheDir, filename);
			return f;
		}

		public void clear() {
			File[] files = cacheDir.listFiles();
			for (File f : files)
				f.delete();
		}
	}
}
