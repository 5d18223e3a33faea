/*
 * Plays queued chat voice messages, records outgoing clips and plays a second queue of prompt
 * sounds for the taxi activity. Chat messages go through one MediaPlayer in arrival order: each
 * start beeps, blinks a button on the activity and, on completion, marks the head message read and
 * removes it before the next one starts. A separate player works through a queue of sound keys or
 * file paths the same way, so prompts and chat audio can overlap. Recording stops chat playback
 * first and remembers how far it got, so the message can resume later.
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

/**
 * The chat queue and the prompt queue each advance only from their completion handlers, which also
 * run after start failures; isPlaying and isOtherPlaying block a second start while a clip is
 * playing.
 */
public class ChatMediaUS implements ChatPlayer {

	private MediaRecorder recorder;
	/**
	 * Holds the path of the most recent recording; it is empty until beginRecording runs.
	 */
	private String OUTPUT_FILE = "";

	private boolean isRecording = false;

	private MainUSActivity mContext;

	private MediaPlayer mediaPlayer;
	private MediaPlayer NotifymediaPlayer;

	private boolean isPlaying = false;
	private boolean isPlayList = true;
	private boolean canPlay = true;
	/**
	 * Playback is saved for resuming only if it has passed this many milliseconds: stopping at
	 * 3500 stores 3500, while stopping at 1500 stores nothing.
	 */
	private int needcontinuemsec = 2000;

	private List<ChatEntity> curchatList = new ArrayList<ChatEntity>();

	/**
	 * Holds sound keys such as "ok" or "go", file paths, or empty strings, which play the request
	 * sound.
	 */
	private List<String> otherList = new ArrayList<String>();


	private int curposition = 0;
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer player) {
			DoForCompletionListener();
		}

	};


	private MediaPlayer.OnCompletionListener othercompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer player) {
			DoForOtherCompletionListener();
		}

	};

	/**
	 * Returning false makes Android call the completion listener after an error, so a failed
	 * message still moves the chat queue forward.
	 */
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return false;
		}
	};

	public ChatMediaUS(MainUSActivity context) {
		mContext = context;
		mediaPlayer = new MediaPlayer();
		NotifymediaPlayer = new MediaPlayer();
		OtherPlayer=new MediaPlayer();

		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);
	}

	/**
	 * "B" selects the beep sound and any other flag selects the request sound; the old player is
	 * released first, so only one notification sound plays at a time.
	 */
	public void playNotify(String flag) {
		NotifymediaPlayer.release();

		if(flag.equals("B")){
			NotifymediaPlayer = MediaPlayer.create(mContext, R.raw.beep);
		}else{
			NotifymediaPlayer = MediaPlayer.create(mContext, R.raw.request);
		}

		NotifymediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			NotifymediaPlayer.prepare();
		} catch (IllegalStateException e1) {

		} catch (IOException e1) {

		}
		NotifymediaPlayer.start();

	}


	/**
	 * Runs after a message ends, after a playback error, or after a failed start; the head message
	 * is marked read and dropped only in list mode, then the next message is tried.
	 */
	private void DoForCompletionListener() {
		mediaPlayer.reset();
		System.out.println("Stop blink button");
		mContext.stopblinkButton();

		isPlaying = false;

		if (curchatList.size() > 0 && isPlayList) {
			ChatDAO dao = new ChatDAO(mContext);
			dao.updateHasRead(curchatList.get(0));
			curchatList.remove(0);
		}

		playChatList();
	}

	private void DoForOtherCompletionListener() {
		// A bundled sound that could not be created leaves no player for this queue.
		if (OtherPlayer == null)
			OtherPlayer = new MediaPlayer();
		OtherPlayer.reset();

		isOtherPlaying = false;

		// The finished or failed item is at the head, so removing index 0 moves to the next one.
		if (otherList.size() > 0) {
			otherList.remove(0);
		}

		playOtherList();
	}

	/**
	 * Does nothing unless audio is actually playing; the saved position lets playChatList resume
	 * the interrupted message.
	 */
	public void StopMediaPlayer() {
		if (mediaPlayer.isPlaying()) {
			if (isPlayList && mediaPlayer.getCurrentPosition() > needcontinuemsec) {
				curposition = mediaPlayer.getCurrentPosition();
			}
			mediaPlayer.stop();
			isPlaying = false;
		}
	}

	/**
	 * Stops chat playback the same way StopMediaPlayer does, then records to a new file named
	 * after the current time in milliseconds with an .amr extension.
	 */
	public void beginRecording() throws Exception {
		if (isPlaying) {
			if (isPlayList && mediaPlayer.getCurrentPosition() > needcontinuemsec) {
				curposition = mediaPlayer.getCurrentPosition();
			}
			mediaPlayer.stop();
			isPlaying = false;
		}

		killMediaRecorder();

		FileCache fc = new FileCache(mContext);
		File outFile = fc.getFile(Calendar.getInstance().getTimeInMillis() + ".amr");

		if (outFile.exists()) {
			outFile.delete();
		}


		OUTPUT_FILE = outFile.getAbsolutePath();
		System.out.println(OUTPUT_FILE);

		// An empty file is created before the recorder opens it, after any leftover file with the
		// same name is deleted.
		outFile.createNewFile();

		recorder = new MediaRecorder();
		// MediaRecorder requires this order: source, then format, then encoder and output file,
		// then prepare, then start.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		recorder.setOutputFile(OUTPUT_FILE);
		recorder.prepare();

		recorder.start();
	}

	/**
	 * Only stops the capture; killMediaRecorder must still be called to release the recorder.
	 */
	public void stopRecording() throws Exception {
		if (recorder != null)
			recorder.stop();
	}

	public void killMediaRecorder() {
		if (recorder != null) {
			recorder.release();
		}
	}

	public void killMediaPlayer() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An empty name plays the bundled incoming test sound. A start failure goes to the completion
	 * handler, which keeps the queue head because list mode is off and then tries the next
	 * message.
	 */
	public void playWalkieTalkie(String fileName) {
		try {

			if (mediaPlayer.isPlaying()) {
				if (isPlayList && mediaPlayer.getCurrentPosition() > needcontinuemsec) {
					curposition = mediaPlayer.getCurrentPosition();
				}
				mediaPlayer.stop();
			}
			// Clearing isPlayList keeps this clip's completion from consuming the chat queue head.
			// playChatList sets it back to true when it starts a message.
			isPlayList = false;
			mediaPlayer.reset();

			if (!fileName.equals("")) {
				mediaPlayer.setDataSource(fileName);
			} else {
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
	 * Keeps the given list object rather than a copy, so messages removed as they finish are
	 * removed from the caller's list too.
	 */
	public void setChatList(List<ChatEntity> list) {
		curchatList = list;

		playChatList();
	}

	/**
	 * Starts the head message only when not recording, not already playing and allowed to play;
	 * otherwise the message waits until a later add or completion.
	 */
	public void playChatList() {
		if (isRecording || isPlaying || !canPlay) {
			return;
		}

		if (curchatList.size() > 0) {
			// List mode is set only when a message starts: a walkie-talkie clip still playing keeps
			// it off, so the clip's completion leaves the queued message in place.
			isPlayList = true;
			System.out.println("playChatList");
			try {
				mediaPlayer.reset();
				// An empty path, or a path the player rejects, is replaced by the bundled incoming
				// test sound so the queue still advances.
				if (!curchatList.get(0).getFilePath().equals("")) {
					System.out.println("Play " + curchatList.get(0).getFilePath());
					try {
						mediaPlayer.setDataSource(curchatList.get(0).getFilePath());
					} catch (Exception e) {
						System.out.println("Play R.raw.testincoming");
						mediaPlayer.release();
						mediaPlayer = MediaPlayer.create(mContext, R.raw.testincoming);
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					}
				}
				else {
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
				// Resumes a message that was interrupted after the threshold, then clears the
				// offset so later messages start at the beginning.
				if (curposition > 0) {
					mediaPlayer.seekTo(curposition);
				}
				System.out.println("Play" + curchatList.get(0).getFilePath());
				this.playNotify("B");
				mediaPlayer.start();
				System.out.println("Start blink button");
				System.out.println(curchatList.get(0).getMsgFlag());
				mContext.blinkButton(curchatList.get(0).getMsgFlag());
				isPlaying = true;
				curposition = 0;
			} catch (IllegalArgumentException e) {
				System.out.println("11111");
				e.printStackTrace();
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
	
		private MediaPlayer OtherPlayer;
		private boolean isOtherPlaying = false;
		/**
		 * Stopping does not trigger the completion listener, so the flag is cleared here; the
		 * queue is also emptied, so nothing resumes afterwards.
		 */
		public void stopOtherPlayer(){
			if (isOtherPlaying) {
				otherList=new ArrayList<String>();
				OtherPlayer.stop();
				isOtherPlaying=false;
			}
		}
	
		/**
		 * Maps each known key to a bundled sound, treats any other non-empty string as a file
		 * path, and plays the request sound for an empty string.
		 */
		public void playOtherList() {
			
			if ( isOtherPlaying) {
				return;
			}
	
			if (otherList.size() > 0) {
				System.out.println("playOtherList");
				try {
					OtherPlayer.reset();
					if (otherList.get(0).equals("fail")) {
						System.out.println("Play fail!");
						OtherPlayer.release();
						OtherPlayer = MediaPlayer.create(mContext, R.raw.fail);
						OtherPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					}
					else if (otherList.get(0).equals("go")) {
						System.out.println("Play go!");
						OtherPlayer.release();
						OtherPlayer = MediaPlayer.create(mContext, R.raw.go);
						OtherPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					} else if (otherList.get(0).equals("ok")) {
						System.out.println("Play OK!");
						OtherPlayer.release();
						OtherPlayer = MediaPlayer.create(mContext, R.raw.ok);
						OtherPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					} else if (otherList.get(0).equals("ordercoming")) {
						System.out.println("Play ordercoming!");
						OtherPlayer.release();
						OtherPlayer = MediaPlayer.create(mContext, R.raw.ordercoming);
						OtherPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					}
	
					else if (otherList.get(0).equals("advancedorderincoming")) {
						System.out.println("Play advancedorderincoming!");
						OtherPlayer.release();
						OtherPlayer = MediaPlayer.create(mContext, R.raw.advancedorder);
						OtherPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					} else if (otherList.get(0).equals("advancedorder")) {
						System.out.println("Play advancedorder!");
						OtherPlayer.release();
						OtherPlayer = MediaPlayer.create(mContext, R.raw.advanced_order);
						OtherPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					} else if (otherList.get(0).equals("cashorder")) {
						System.out.println("Play cashorder!");
						OtherPlayer.release();
						OtherPlayer = MediaPlayer.create(mContext,R.raw.cash_order);
						OtherPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					}else if (!otherList.get(0).equals("")) {
						System.out.println("Play " + otherList.get(0));
						try {
							OtherPlayer.setDataSource(otherList.get(0));
						} catch (Exception e) {
							System.out.println("Play R.raw.testincoming");
							OtherPlayer.release();
							OtherPlayer = MediaPlayer.create(mContext,R.raw.testincoming);
							OtherPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						}
					}
					else {
						System.out.println("Play R.raw.request");
						OtherPlayer.release();
						OtherPlayer = MediaPlayer.create(mContext, R.raw.request);
						OtherPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					}
	
					OtherPlayer.setOnCompletionListener(othercompletionListener);

					// Players returned by MediaPlayer.create are already prepared, so this call
					// can throw IllegalStateException, which is ignored before start.
					try {
						OtherPlayer.prepare();
					} catch (IllegalStateException e) {
					} catch (Exception e) {
					}
					System.out.println("Play" + otherList.get(0));
					OtherPlayer.start();
					isOtherPlaying = true;
				} catch (IllegalArgumentException e) {
					System.out.println("11111");
					e.printStackTrace();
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

	/**
	 * Recordings are stored in a fixed folder on external storage, which the constructor creates
	 * if it is missing.
	 */
	class FileCache {

		private File cacheDir;

		public FileCache(Context context) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), "TaxiDriver/Media/TaxiDriverAudio");
			Log.d("FileCache", "cacheDir:" + cacheDir);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
		}

		public File getFile(String filename) {
			return new File(cacheDir, filename);
		}

		/**
		 * Deletes only the files directly inside the cache folder.
		 */
		public void clear() {
			File[] files = cacheDir.listFiles();

			for (File f : files) {
				f.delete();
			}
		}
	}

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * beginRecording does not set this flag, so the caller must set it to keep new chat messages
	 * from starting during a recording.
	 */
	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}

	public String getOUTPUT_FILE() {
		return OUTPUT_FILE;
	}

	/**
	 * The new message plays now if the player is idle; otherwise it waits until the current
	 * message completes.
	 */
	public void addChatToQueque(ChatEntity inchat) {
		System.out.println("addChatToQueque");
		curchatList.add(inchat);
		playChatList();
	}

	/**
	 * Starts at once unless a prompt sound is playing; otherwise it plays when that sound
	 * finishes.
	 */
	public void addOtherToQueque(String filepath) {
		System.out.println("addOtherToQueque");
		otherList.add(filepath);
		playOtherList();
	}

	/**
	 * Setting false blocks new chat messages but leaves the current one playing; setting true
	 * starts nothing until the next add or completion.
	 */
	public void setCanPlay(boolean canplay) {
		this.canPlay = canplay;
	}

	public boolean isCanPlay() {
		return this.canPlay;
	}
}
