package com.sollanix.phonetaxi.helper;

import com.sollanix.phonetaxi.bean.Order;

/**
 * What the main screen asks of the order voice player; each edition has its own.
 */
public interface DownloadAudio {
	void playVoices(Order order);

	void download(String fileurl, int playTimes, String type);

	void onDestroy();
}
