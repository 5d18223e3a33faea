/*
 * Queues and plays voice chats, prompt sounds and notification beeps, and records microphone audio
 * to AMR files, for the MainMexicoActivity screen whose button it blinks. Chats play one at a time
 * on mediaPlayer from curchatList; each completion or failed start goes through
 * DoForCompletionListener, which marks the head read in ChatDAO, removes it and calls playChatList
 * again. Prompts cycle the same way on OtherPlayer with otherList, apart from chats. Chats start
 * only when isRecording is false, canPlay is true and nothing plays, and nothing restarts them
 * after setRecording(false) until playChatList, setChatList or an add runs.
 */
package com.sollanix.phonetaxi;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.sollanix.phonetaxi.bean.ChatEntity;
import com.sollanix.phonetaxi.dao.ChatDAO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChatMediaMexico implements ChatPlayer {

	private MediaRecorder recorder;
	private MediaPlayer mediaPlayer;
	private MediaPlayer NotifymediaPlayer;
	private MediaPlayer OtherPlayer;
	private String OUTPUT_FILE = "";
	private MainMexicoActivity mContext;
	private boolean isRecording = false;
	private boolean isPlaying = false;
	/**
	 * Tells whether mediaPlayer is on a queued chat (true) or a walkie-talkie clip (false); only
	 * in list mode does completion consume the head chat or an interruption save a resume point.
	 */
	private boolean isPlayList = true;
	/**
	 * Gate set through setCanPlay; while false, chats stay queued but prompts and beeps are
	 * unaffected.
	 */
	private boolean canPlay = true;
	/**
	 * Threshold in milliseconds for saving a resume point; a chat stopped at 1000 ms replays from
	 * zero, one stopped at 5000 ms resumes at 5000.
	 */
	private int needcontinuemsec = 2000;
	private List<ChatEntity> curchatList = new ArrayList<ChatEntity>();
	private List<String> otherList = new ArrayList<String>();
	/**
	 * Saved position of the interrupted head chat; used by the next playChatList and then cleared
	 * to 0.
	 */
	private int curposition = 0;
	private boolean isOtherPlaying = false;
	
	public ChatMediaMexico(MainMexicoActivity context) {
		this.mContext = context;
		mediaPlayer = new MediaPlayer();
		NotifymediaPlayer = new MediaPlayer();
		OtherPlayer= new MediaPlayer();
		// Listeners go on mediaPlayer only; each replacement created later gets them attached
		// again.
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);
	}
	
	public void playNotify(String flag){
	
		// Releasing before replacement means a new notification cuts off one still playing.
		NotifymediaPlayer.release();
		// Exactly "B" selects the beep; every other flag selects the request sound, and null
		// throws.
		if (flag.equals("B"))
			NotifymediaPlayer = MediaPlayer.create(mContext, R.raw.beep);
		else
			NotifymediaPlayer = MediaPlayer.create(mContext, R.raw.request);
		NotifymediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The created player is already prepared, so this prepare may throw; the exception is
		// swallowed and start still runs.
		try {
			NotifymediaPlayer.prepare();
		} catch (IllegalStateException e1) {

		} catch (IOException e1) {

		}
		NotifymediaPlayer.start();		
		
	}
	
	/**
	 * Common end step for chats and walkie-talkie clips, after success or failure; outside list
	 * mode the head chat is neither marked nor removed and is offered again.
	 */
	private void DoForCompletionListener() {
		mediaPlayer.reset();
		System.out.println("Stop blink button");
		mContext.stopblinkButton();
		isPlaying = false;
		if (curchatList.size() > 0&&isPlayList) {
			ChatDAO dao = new ChatDAO(mContext);
			dao.updateHasRead(curchatList.get(0));
			curchatList.remove(0);					
		}
		playChatList();
	}
	
	/**
	 * Drops the finished or failed prompt and starts the next one.
	 */
	private void DoForOtherCompletionListener() {
		// A bundled sound that could not be created leaves no prompt player.
		if (OtherPlayer == null)
			OtherPlayer = new MediaPlayer();
		// Puts the player back to idle so the next prompt can be loaded into it.
		OtherPlayer.reset();
		
			isOtherPlaying=false;
			if (otherList.size() > 0) {			
				otherList.remove(0);					
			}
			playOtherList();
		
		
	}
	
	/**
	 * The interrupted chat is not removed; with a saved position, the next playChatList continues
	 * it from there.
	 */
	public void StopMediaPlayer(){
		if (mediaPlayer.isPlaying()) {
			if (isPlayList&&mediaPlayer.getCurrentPosition()>this.needcontinuemsec)
				curposition = mediaPlayer.getCurrentPosition();
			mediaPlayer.stop();//Stop current Chat 
			isPlaying = false;
		}
	}
	
	/**
	 * Stops a playing chat as StopMediaPlayer does, then records into a new file named from the
	 * current millisecond time in the cache directory. isRecording is left unchanged; callers hold
	 * back the queue through setRecording.
	 */
	public void beginRecording() throws Exception {
		if (isPlaying) {		
			if (isPlayList&&mediaPlayer.getCurrentPosition()>this.needcontinuemsec)
				curposition = mediaPlayer.getCurrentPosition();
			mediaPlayer.stop();//Stop current Chat 
			isPlaying = false;		
		}	
		killMediaRecorder(); // Let's restart the MediaRecorder.
		// 创建音频文件,同时创建他的目录
		FileCache fc = new FileCache(mContext);
	    File outFile = fc.getFile(Calendar.getInstance().getTimeInMillis()+".amr");
		if (outFile.exists()) {
			outFile.delete();// If the file always exists, Let's empty it.
		}
		this.OUTPUT_FILE = outFile.getAbsolutePath();
		System.out.println(OUTPUT_FILE);
		outFile.createNewFile();
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);// 输出格式
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);// 音频编码
		recorder.setOutputFile(OUTPUT_FILE);
		recorder.prepare();// 准备录音
		recorder.start();// 开始录音
	}

	/**
	 * Stops without releasing; killMediaRecorder or the next beginRecording releases the recorder.
	 */
	public void stopRecording() throws Exception {
		if (recorder != null) {
			recorder.stop();// 停止录音，这时候我们就可以播放录音了。
		}
	}

	public void killMediaRecorder(){
		if (recorder != null) {
			recorder.release();
		}
	}

	/**
	 * The released player stays in the field and cannot be used again.
	 */
	public void killMediaPlayer(){
		if (mediaPlayer != null) {
			try {
				mediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * Start Play New Chat, deal with Playing chat
	 */
	public void playWalkieTalkie(String fileName)
	{ 
		// Plays a clip immediately, saving the position of any chat it interrupts. An empty name
		// plays testincoming. On an argument, state or IO failure the completion step runs, which
		// in this mode only resets and retries the queue.
		try {
			
			if (mediaPlayer.isPlaying()) {		
				if (isPlayList&&mediaPlayer.getCurrentPosition()>this.needcontinuemsec)
					curposition = mediaPlayer.getCurrentPosition();
				mediaPlayer.stop();//Stop current Chat 
			}		
			// With list mode off, finishing this clip neither marks nor removes the queued chat;
			// the next playChatList that starts a chat turns list mode back on.
			this.isPlayList=false;
			mediaPlayer.reset();
			if(!fileName.equals("")){
				mediaPlayer.setDataSource(fileName);
			}
			else{
				System.out.println("Play R.raw.testincoming");
				// A created player replaces the current one, so the old player is released and the
				// listeners reattached below.
				mediaPlayer.release();
				mediaPlayer = MediaPlayer.create(mContext, R.raw.testincoming);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setOnErrorListener(errorListener);
			try {
				mediaPlayer.prepare();
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
			mediaPlayer.start();
			isPlaying = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			DoForCompletionListener();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			DoForCompletionListener();
		} catch (IOException e) {
			e.printStackTrace();
			DoForCompletionListener();
		}
		
	}
	
	/**
	 * Stores the given list object itself; later queue changes act on the caller's list.
	 */
	public void setChatList(List<ChatEntity> list) {
		curchatList = list;
		playChatList();
	}
	
	public void playChatList() {
		// If any condition fails, nothing starts now and the next completion, add or setChatList
		// call tries again.
		if (!isRecording&&!isPlaying&&canPlay&&curchatList.size() > 0) {
			// Set only when a chat starts: a walkie-talkie clip still playing keeps list mode off,
			// so its completion leaves the queued chat in place.
			this.isPlayList=true;
			System.out.println("playChatList");
			try {
				mediaPlayer.reset();
				// An empty or rejected path falls back to testincoming, so the entry still plays
				// and is still marked read afterwards.
				if(!curchatList.get(0).getFilePath().equals("")){
					System.out.println("Play "+ curchatList.get(0).getFilePath());
					try {
						mediaPlayer.setDataSource(curchatList.get(0).getFilePath());
					} catch (Exception e) {
						System.out.println("Play R.raw.testincoming");
						mediaPlayer.release();
						mediaPlayer = MediaPlayer.create(mContext, R.raw.testincoming);
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					}
				} 
				else{							
					System.out.println("Play R.raw.testincoming");
					mediaPlayer.release();
					mediaPlayer = MediaPlayer.create(mContext, R.raw.testincoming);
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
				mediaPlayer.setOnCompletionListener(completionListener);
				mediaPlayer.setOnErrorListener(errorListener);
				try {
					mediaPlayer.prepare();
				} catch (IllegalStateException e) {
				} catch (IOException e) {
				}
				//Start play it from the stopped place
				if(curposition>0)
					mediaPlayer.seekTo(curposition);
				System.out.println("Play"+ curchatList.get(0).getFilePath());
				// The beep runs on its own player and overlaps the start of the chat.
				this.playNotify("B");
				mediaPlayer.start();
				
				//Let's blink the button and need to stop it by updating database
				System.out.println("Start blink button");
				System.out.println(curchatList.get(0).getMsgFlag());
				mContext.blinkButton(curchatList.get(0).getMsgFlag());
				isPlaying = true;
				// The resume point is consumed by this start; later chats start from the
				// beginning.
				curposition = 0;
			} catch (IllegalArgumentException e) {
				System.out.println("11111");
				e.printStackTrace();
				// A failed start is treated as finished, so the bad chat is marked read and
				// removed and the queue moves on.
				DoForCompletionListener();
			} catch (IllegalStateException e) {
				System.out.println("22222");
				e.printStackTrace();
				DoForCompletionListener();
			} catch (Exception e) {
				System.out.println("33333");
				e.printStackTrace();
				DoForCompletionListener();
			}
		}
	}
	/**
	 * Clears every pending prompt together with the current one, and only when a prompt is
	 * playing.
	 */
	public void stopOtherPlayer() {
		if (this.isOtherPlaying == true) {
			otherList = new ArrayList<String>();
			OtherPlayer.stop();
			isOtherPlaying=false;			
		}
	}
	 public void playOtherList() {

		 // Entries "fail", "ok" and "ordercoming" select bundled sounds, an empty entry selects
		 // the request sound, and any other value is loaded as a file path with testincoming as
		 // fallback.
		 if (!isOtherPlaying && otherList.size() > 0) {
			System.out.println("playOtherList");
			try {				
				OtherPlayer.reset();			
							
				if(otherList.get(0).equals("fail")){
										
					System.out.println("Play fail!");
					OtherPlayer.release();
					OtherPlayer = MediaPlayer.create(mContext, R.raw.fail);
					OtherPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					
				}else if(otherList.get(0).equals("ok")){
					
					System.out.println("Play OK!");
					OtherPlayer.release();
					OtherPlayer= MediaPlayer.create(mContext, R.raw.ok);
					OtherPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
										
				} else if(otherList.get(0).equals("ordercoming")){
					
					System.out.println("Play OK!");
					OtherPlayer.release();
					OtherPlayer= MediaPlayer.create(mContext, R.raw.ordercoming);
					OtherPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
										
				} else if (!otherList.get(0).equals("")) {					
					System.out.println("Play " + otherList.get(0));
					try {						
						OtherPlayer.setDataSource(otherList.get(0));						
					} catch (Exception e) {
						System.out.println("Play R.raw.testincoming");
						OtherPlayer.release();
						OtherPlayer = MediaPlayer.create(mContext, R.raw.testincoming);
						OtherPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					}
				} else {										
					System.out.println("Play R.raw.request");
					OtherPlayer.release();
					OtherPlayer= MediaPlayer.create(mContext, R.raw.request);
					OtherPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);					
				}
				
				OtherPlayer.setOnCompletionListener(othercompletionListener);

				try {
					OtherPlayer.prepare();
				} catch (IllegalStateException e) {
				} catch (IOException e) {					
				}			
				System.out.println("Play" + otherList.get(0));			
				OtherPlayer.start();
				isOtherPlaying = true;
			} catch (IllegalArgumentException e) {
				System.out.println("11111");
				e.printStackTrace();
				// On failure the prompt is discarded and the next attempted; a null from create is
				// replaced with a new player in DoForOtherCompletionListener.
				DoForOtherCompletionListener();
			} catch (IllegalStateException e) {
				System.out.println("22222");
				e.printStackTrace();
				DoForOtherCompletionListener();
			} catch (Exception e) {
				System.out.println("33333");
				e.printStackTrace();
				DoForOtherCompletionListener();
			}
		}
	}

	class FileCache {

		/**
		 * Fixed directory beneath the external storage root, created by the FileCache constructor
		 * when missing.
		 */
		private File cacheDir = new File(Environment.getExternalStorageDirectory(), "TaxiDriver/Media/TaxiDriverAudio");

		public FileCache(Context context) {
			Log.d("FileCache", "cacheDir:" + cacheDir);
			if (!cacheDir.exists())
				cacheDir.mkdirs();
		}

		public File getFile(String filename) {
			return new File(cacheDir, filename);

		}
		
		/**
		 * Deletes each entry listed in the directory.
		 */
		public void clear() {
			File[] files = cacheDir.listFiles();
			for (File f : files)
				f.delete();
		}

	}

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			DoForCompletionListener();
		}
	};
	
	private MediaPlayer.OnCompletionListener othercompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			DoForOtherCompletionListener();
		}
	};
		
	/**
	 * A false return makes MediaPlayer call the completion listener after an error, so errors
	 * reach DoForCompletionListener too.
	 */
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return false;
		}
	};
	
	public boolean isRecording() {
		return isRecording;
	}

	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}

	public String getOUTPUT_FILE() {
		return OUTPUT_FILE;
	}
	
	/**
	 * Adds at the tail; while a chat plays, the new one waits until the completion chain reaches
	 * it.
	 */
	public void addChatToQueque(ChatEntity inchat){
		System.out.println("addChatToQueque");
		curchatList.add(inchat);
		playChatList();
	}
	
	/**
	 * Appends a keyword or path; it starts now only when no prompt is playing.
	 */
	public void addOtherToQueque(String filepath){		
		System.out.println("addOtherToQueque");
		otherList.add(filepath);
		playOtherList();
	}
	
	public void setCanPlay(boolean canPlay) {
		this.canPlay = canPlay;
	}
	public boolean isCanPlay() {
		return canPlay;
	}
	
	
	
}
