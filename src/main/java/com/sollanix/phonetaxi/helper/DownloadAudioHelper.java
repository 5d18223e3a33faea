/*
 * Fetches and plays order announcements. playVoices starts up to three parts: pickup N,
 * destination D and service fee S. download reuses a file already in the cache folder or fetches
 * it on a DownloadThread, and each part is marked done whether its file is found, fetched, absent
 * or failed. playNandS plays only once all three parts are done, then resets flags and paths for
 * the next order. Completions from download threads are posted to the UI thread before they touch
 * this shared state.
 */
package com.sollanix.phonetaxi.helper;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.sollanix.core.xmpp.WebServicesUtil;
import com.sollanix.phonetaxi.MainActivity;
import com.sollanix.phonetaxi.bean.Order;
import com.sollanix.phonetaxi.util.HttpClientUtil;

import java.io.File;

public class DownloadAudioHelper implements DownloadAudio {
	
	private static final String TAG = "DownloadAudioHelper";
	
	/**
	 * Done flags and local paths for the current order's three parts. An empty path means that
	 * part has no audio to play.
	 */
	private boolean isnearbyOK = false;
	private boolean isserviceOK = false;
	private boolean isdes_nearbyOK = false;
	private String nearbypath = "";
	private String des_nearbypath = "";
	private String servicepath = "";

	private MainActivity activity ;

	/**
	 * Only the latest download thread is kept, so onDestroy can interrupt just that one.
	 */
	private DownloadThread thread;
	
	public DownloadAudioHelper(MainActivity mActivity){
		this.activity = mActivity;
	}
	
	/**
	 * An order has three parts: N pickup, D destination, S service fee. The destination URL must
	 * not be null. An empty one, or no service fee, marks that part done without a download.
	 */
	public void playVoices(Order order) {
		download(order.getFileurl(),1,"N");
		if(!order.getDestination_fileurl().equals("")){
			download(order.getDestination_fileurl(),1,"D");
		}else{
			isdes_nearbyOK = true;
		}
		// With no service fee, S is marked done and playback is tried here, since no download will
		// trigger it.
		if(order.getServicefeeAudioName()!=null){
			download(HttpClientUtil.getRemoteAudioPath(activity)+order.getServicefeeAudioName(),1,"S");
		}else{
			isserviceOK = true;
			playNandS();
		}
	}
	
	private void playNandS(){
		System.out.println("playNandS");
		// Plays the whole sequence twice: pickup, "go" with the destination, then the fee. For
		// example, with D empty it plays N, S, N, S.
		if(isnearbyOK && isserviceOK && isdes_nearbyOK){
			if(!nearbypath.equals("")){
				activity.playPickupVoice(nearbypath);
				activity.nearbypath = nearbypath;
			}
			if(!des_nearbypath.equals("")){
				activity.playPickupVoice("go");
				activity.playPickupVoice(des_nearbypath);
				activity.des_nearbypath = des_nearbypath;
			}
			if(!servicepath.equals("")){
				activity.playPickupVoice(servicepath);
			}
			
			
			if(!nearbypath.equals("")){
				activity.playPickupVoice(nearbypath);
			}
			if(!des_nearbypath.equals("")){
				activity.playPickupVoice("go");
				activity.playPickupVoice(des_nearbypath);
			}
			if(!servicepath.equals("")){
				activity.playPickupVoice(servicepath);
			}
			isnearbyOK = false;
			isserviceOK = false;
			isdes_nearbyOK = false;
			nearbypath = "";
			servicepath = "";
			des_nearbypath = "";
		}
	}
	
	public void download(String fileurl,final int playTimes,final String type){
		
		Log.d(TAG, "fileurl="+fileurl);
		
		// A URL that is null or has no slash counts as no audio. The part is marked done, but
		// playNandS is not called, so playback waits for another part to finish.
		if(fileurl!=null && fileurl.indexOf("/") != -1) {
			FileCache fc = new FileCache(activity);
			// The file name is the text after the last slash; for example, "x/y/a.mp3" gives
			// "a.mp3", so URLs ending in the same name share one cache file.
			String filename = fileurl.substring(fileurl.lastIndexOf("/")+1);
			
			
			
			final File incomeFile = fc.getFile(filename);
			if(incomeFile.exists()){
				System.out.println("File exist!");
				
				// An empty type plays the file playTimes times on its own. Any type other than "",
				// "N" or "D" is handled as the service fee.
				if(type.equals("")){
					play(incomeFile.getAbsolutePath(),playTimes);
				}else if(type.equals("N")){
					isnearbyOK = true;
					nearbypath = incomeFile.getAbsolutePath();
					playNandS();
				}else if(type.equals("D")){
					isdes_nearbyOK = true;
					des_nearbypath = incomeFile.getAbsolutePath();
					playNandS();
				}else{
					isserviceOK = true;
					servicepath = incomeFile.getAbsolutePath();
					playNandS();
				}
			}else{
				final String local_filepath = incomeFile.getAbsolutePath();

				thread = new DownloadThread(
						fileurl,
						local_filepath,
						playTimes,
						type);
				thread.start();
			}
		}else{
			if(type.equals("N")){
				isnearbyOK = true;
			}else if(type.equals("S")){
				isserviceOK = true;
			}else if(type.equals("D")){
				isdes_nearbyOK = true;
			}
		}
	}
	
	private class DownloadThread extends Thread{
		
		private String mFileurl;
		private String mLocal_filepath;
		private int mPlayTimes;
		private String mtype;
		
		public DownloadThread(String fileurl,	String local_filepath,	int playTimes,
		String type){
			mFileurl = fileurl;
			mLocal_filepath = local_filepath;
			mPlayTimes = playTimes;
			mtype = type;
		}
		
		@Override
		public void run() {
			super.run();
			// Interruption is checked once, before downloading, so a download already under way
			// runs to its end.
			if (!isInterrupted()) {
				try {
					boolean isok = WebServicesUtil.downloadFile(mFileurl,
							mLocal_filepath,
							activity);
		
					FileCache fc = new FileCache(activity);
					// Rebuilds the same file that local_filepath names, to check what the download
					// left on disk.
					String filename = mFileurl.substring(mFileurl.lastIndexOf(
							"/") + 1);
		
					final File incomeFile = fc.getFile(filename);
					// A zero-length result is deleted so it is downloaded again next time, and counts
					// as a failed download.
					if (isok && incomeFile.length() == 0) {
						incomeFile.delete();
					}
					if (incomeFile.exists() && isok) {
						System.out.println("====================" + incomeFile.length());
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								System.out.println("activity.runOnUiThread");	
								if(mtype.equals("")){
									play(
											incomeFile.getAbsolutePath(),
											mPlayTimes);
								}else if(mtype.equals("N")){
									isnearbyOK = true;
									nearbypath = incomeFile.getAbsolutePath();
									playNandS();
								}else if(mtype.equals("D")){
									isdes_nearbyOK = true;
									des_nearbypath = incomeFile.getAbsolutePath();
									playNandS();
								}else{
									isserviceOK = true;
									servicepath = incomeFile.getAbsolutePath();
									playNandS();
								}
							}
						});
						
					}else{
						// On a failed download the part is still marked done, so the other parts
						// can play; on the UI thread as well.
						if(!mtype.equals("")){
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(mtype.equals("N")){
										isnearbyOK = true;
										playNandS();
									}else if(mtype.equals("D")){
										isdes_nearbyOK = true;
										playNandS();
									}else{
										isserviceOK = true;
										playNandS();
									}
								}
							});
						}
						
					}
				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	private void play(String absolutePath,int mPlayTimes){
		// A playTimes of 0 or less plays nothing.
		for(int i=0;i<mPlayTimes;i++){
			activity.playPickupVoice(absolutePath);						
		
		}
	}
	
	public void onDestroy() {
		if(thread != null) {
			thread.interrupt();
		}
	}
	
	class FileCache {
	
		private File cacheDir;
	
		public FileCache(Context context) {
			// Files live in a fixed folder under external storage, which each construction creates
			// if it is missing.
			cacheDir = new File(Environment.getExternalStorageDirectory(),
					"Taxidriver/Media/TaxiAudio");
			Log.d("FileCache", "cacheDir:" + cacheDir);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
		}
	
		public File getFile(String filename) {
			File f = new File(cacheDir, filename);
			return f;
		}
	
		public void clear() {
			// Only entries directly inside the folder are deleted; File.delete leaves any
			// non-empty subfolder in place.
			File[] files = cacheDir.listFiles();
			for (File f : files)
				f.delete();
		}
	}
}
