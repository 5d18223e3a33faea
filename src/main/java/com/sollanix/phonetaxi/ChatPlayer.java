package com.sollanix.phonetaxi;

import com.sollanix.phonetaxi.bean.ChatEntity;

import java.util.List;

/**
 * What the main screen asks of the chat recorder and player; each edition has its own.
 */
public interface ChatPlayer {
	void setCanPlay(boolean canPlay);

	void setChatList(List<ChatEntity> list);

	void playChatList();

	void StopMediaPlayer();

	boolean isRecording();

	void setRecording(boolean isRecording);

	void beginRecording() throws Exception;

	void stopRecording() throws Exception;

	void killMediaRecorder();

	String getOUTPUT_FILE();

	void addOtherToQueque(String filepath);

	void addChatToQueque(ChatEntity inchat);

	void stopOtherPlayer();
}
