/*
 * Fetches a pickup audio clip and an optional service fee clip into a folder on external storage.
 * Once both are ready, it plays them alternately, twice each. playVoices issues both requests.
 * download either finds the file already cached and records its path at once, or starts a
 * DownloadThread whose result is posted back to the UI thread. Two ready flags and two path fields
 * act as a join: playNandS plays only when both flags are set, then clears all four for the next
 * order. A missing, malformed or failed part sets its flag with an empty path, so the other part
 * plays alone.
 */
package com.sollanix.phonetaxi.helper;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.sollanix.core.xmpp.WebServicesUtil;
import com.sollanix.phonetaxi.MainMexicoActivity;
import com.sollanix.phonetaxi.bean.Order;
import com.sollanix.phonetaxi.util.HttpClientUtil;

import java.io.File;

/**
 * Downloads pickup and service fee audio files and plays them
 */
public class DownloadAudioMexicoHelper implements DownloadAudio {
	/**
	 * Ready flag for the pickup part. download or DownloadThread sets it, and playNandS clears it
	 * after playback.
	 */
	private boolean isnearbyOK=false;
	private boolean isserviceOK=false;
	/**
	 * Absolute path of the cached pickup clip. An empty string means that part has nothing to
	 * play.
	 */
	private String nearbypath="";
	private String servicepath="";
	private static final String TAG = "DownloadAudioHelper";
	/**
	 * Holds only the most recently started download, since each call to download replaces it.
	 */
	private DownloadThread thread;
	private MainMexicoActivity activity;

	public DownloadAudioMexicoHelper(MainMexicoActivity mActivity) {
		activity = mActivity;
	}

	/**
	 * The nearby audio is always requested. Service fee audio is requested only when the order
	 * names a file, and that name is appended to the remote audio path; with none, that part is
	 * ready at once.
	 */
	public void playVoices(Order order) {
		download(order.getFileurl(),1,"N");
		if(order.getServicefeeAudioName()!=null){
			download(HttpClientUtil.getRemoteAudioPath(activity) + order.getServicefeeAudioName(),1,"S");
		}else{
			// Set before calling playNandS so that a pickup clip already cached and marked ready
			// plays now, on its own.
			isserviceOK=true;
			playNandS();
		}
	}
	/**
	 * plays nearby and service audio twice once both are ready
	 */
	private void playNandS(){
		System.out.println("playNandS");
		// Example: a cached pickup clip A and a downloaded fee clip B play as A, B, A, B.
		if(isnearbyOK&&isserviceOK){
				if(!nearbypath.equals("")){
					activity.playPickupVoice(nearbypath);				
					activity.nearbypath=nearbypath;				
				}
				if(!servicepath.equals("")){
					activity.playPickupVoice(servicepath);					
				
				}
				if(!nearbypath.equals("")){
					activity.playPickupVoice(nearbypath);					
				}
				if(!servicepath.equals("")){
					activity.playPickupVoice(servicepath);					
				
				}
				// After this reset, a later order must mark both parts ready again before anything
				// plays.
				isnearbyOK=false;
				isserviceOK=false;
				nearbypath="";
				servicepath="";				
		}		
	}
	/**
	 * Type "" plays the file playTimes times directly. "N" and "S" feed the join in playNandS.
	 * Once a file is found, any other non-empty type is handled as "S".
	 */
	public void download(String fileurl,int playTimes,String type) {		
		Log.d(TAG, "fileurl=" + fileurl);
		// This branch sets the flag without calling playNandS, so playback waits for the other
		// part's completion to trigger it.
		if (fileurl == null || fileurl.indexOf("/") == -1) {
			if(type.equals("N")){
				isnearbyOK=true;
			}else if(type.equals("S")){			
				isserviceOK=true;				
			}	
			return;
		}
		FileCache fc = new FileCache(activity);
		String filename = fileurl.substring(fileurl.lastIndexOf("/") + 1);
		File incomeFile = fc.getFile(filename);
		// A cached file is reused without any network request.
		if (incomeFile.exists()) {
			System.out.println("File exist!");
			if(type.equals("")){
				play(incomeFile.getAbsolutePath(),playTimes);
			}else if(type.equals("N")){			
				isnearbyOK=true;
				nearbypath=incomeFile.getAbsolutePath();
				playNandS();
			}else{			
				isserviceOK=true;	
				servicepath=incomeFile.getAbsolutePath();
				playNandS();
			}	
			return;
		}
		
			final String local_filepath = incomeFile.getAbsolutePath();
			thread = new DownloadThread(fileurl, local_filepath,playTimes,type);
			thread.start();		
	}

	/**
	 * A playTimes of zero or less plays nothing.
	 */
	private void play(String absolutePath,int mPlayTimes) {
		for(int i=0;i<mPlayTimes;i++){
			activity.playPickupVoice(absolutePath);
		}
	}

	/**
	 * The thread checks for interruption only before its download starts, so a download already
	 * running carries on and still reports.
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
				// An empty file is deleted so a later request downloads again instead of reusing
				// it, and counts as a failed download.
				if(isok&&incomeFile.length()==0){
					incomeFile.delete();
				}
				if (incomeFile.exists()&&isok) {
					System.out.println("===================="+incomeFile.length());
					// Flag and path updates, the playNandS call and playback all run on the UI
					// thread.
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
							}else{			
								isserviceOK=true;	
								servicepath=incomeFile.getAbsolutePath();
								playNandS();
							}								
						}
					});
				}else{
					// A failed download sets the flag with no path, so playNandS skips that part;
					// on the UI thread as well.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// A failed direct-play request (type "") does nothing.
							if(mtype.equals("")){				
							}else if(mtype.equals("N")){			
								isnearbyOK=true;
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
				// The exception is printed, and this part's flag is left as it was.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cache folder Taxidriver/Media/TaxiAudio under external storage, created if absent whenever a
	 * FileCache is built. The context argument is not read.
	 */
	class FileCache {

		private File cacheDir = new File(Environment.getExternalStorageDirectory(),"Taxidriver/Media/TaxiAudio");

		public FileCache(Context context) {
			Log.d("FileCache", "cacheDir:" + cacheDir);
			if (!cacheDir.exists())
				cacheDir.mkdirs();
		}

		/**
		 * Only builds the path; the file may not exist.
		 */
		public File getFile(String filename) {
			File f = new File(cacheDir, filename);
			return f;
		}

		/**
		 * Deletes each entry directly inside the cache folder.
		 */
		public void clear() {
			File[] files = cacheDir.listFiles();
			for (File f : files)
				f.delete();
		}
	}
}
