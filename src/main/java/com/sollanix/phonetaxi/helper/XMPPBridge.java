package com.sollanix.phonetaxi.helper;

import com.sollanix.phonetaxi.bean.ChatEntity;

/**
 * What the main screen asks of its link to XMPPService; each edition has its own bridge.
 */
public interface XMPPBridge {
	void bindChatService();

	void sendMessageToService(ChatEntity chat, int messageType);

	void wakeSystem(boolean wake);

	void destroy();
}
