package com.sollanix.phonetaxi.bean;

import com.sollanix.core.util.CommonUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A voice chat message as the app keeps it (chats table). msgFlag is "customer", "call_center"
 * or the sender's JID; duration is in seconds as text, e.g. "4.5"; filePath is a local file, or
 * the audio URL until the incoming audio is downloaded.
 */
public class ChatEntity implements Serializable {

	private static final long serialVersionUID = 6186423406953254853L;
	private static final String TYPE_AUDIO = "audio";

	private String id;
	private String msgFlag;
	private String msgType;
	private String duration;
	private String time;
	private String date;
	private boolean hasRead;
	private int status;
	private String filePath;

	public ChatEntity() {
	}

	/**
	 * A new recording of durationMs, stamped now.
	 */
	public ChatEntity(long durationMs) {
		stampNow();
		msgType = TYPE_AUDIO;
		duration = CommonUtil.round(durationMs / 1000.0, 1);
	}

	/**
	 * An incoming message, stamped now, whose filePath is its audio_file_url.
	 */
	public ChatEntity(ChatMessage message) {
		stampNow();
		msgType = TYPE_AUDIO;
		filePath = message.getAudio_file_url();
	}

	private void stampNow() {
		Date now = new Date();
		date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
		time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(now);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMsgFlag() {
		return msgFlag;
	}

	public void setMsgFlag(String msgFlag) {
		this.msgFlag = msgFlag;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public boolean isHasRead() {
		return hasRead;
	}

	public void setHasRead(boolean hasRead) {
		this.hasRead = hasRead;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public String toString() {
		return "ChatEntity[id=" + id + ", msgFlag=" + msgFlag + ", duration=" + duration
				+ ", filePath=" + filePath + ", hasRead=" + hasRead + "]";
	}
}
