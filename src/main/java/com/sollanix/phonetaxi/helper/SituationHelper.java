/*
 * Loads the latest situations and the server timestamp from web services in the background. Back
 * on the UI thread, it stores the situations per type "1" to "4" in Preferences, redraws them on
 * the activity and saves the local-minus-server time difference. After this first load, a
 * background loop posts a message every few minutes to a Handler, which redraws all four types
 * from Preferences. Single pushed situations are saved and drawn through incomingNewSituation, and
 * destroy ends the loop.
 */
package com.sollanix.phonetaxi.helper;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.sollanix.core.lazy.LongOperation;
import com.sollanix.phonetaxi.MainActivity;
import com.sollanix.phonetaxi.bean.Situation;
import com.sollanix.phonetaxi.communication.RequestResult;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.util.HttpClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper to load and refresh situations
 */
public class SituationHelper implements Situations {
	/**
	 * Message code that the refresh loop sends and SituationHandler acts on.
	 */
	private final static int MSG_REFRESH_WHOLE = 0;
	private MainActivity activity;
	private SituationHandler handler;
	private Thread situationThread;

	public SituationHelper(MainActivity mActivity) {
		activity = mActivity;
		// Created with no looper argument, so its messages are handled on the looper of the thread
		// that builds this helper.
		handler = new SituationHandler();
		new LongOperation(mActivity, new LongOperation.Excution() {
			RequestResult<List<Situation>> response = null;
			RequestResult<List<Situation>> timestampResponse = null;

			@Override
			public void longExcute() {
				// The same empty parameter map serves both requests.
				Map<String, Integer> map = new HashMap<String, Integer>();
				response = HttpClientUtil.performWEBSERVICEMulti(
						"get_latest_situations", map, Situation.class,
						mActivity);
				
				timestampResponse = HttpClientUtil.performWEBSERVICEMulti(
						"get_server_timestamp", map, Situation.class,mActivity);
			}

			@Override
			public void uiUpdate() {
				// Stored situations are cleared before the result is checked, so a failed request
				// leaves none stored.
				Preferences.clearAllSituation(mActivity);
				if (response.isSuccess()) {
					// XXX update situations
					System.out.println("____" + response.getResult().size());
					// separate types
					List<Situation> s1 = filter(response.getResult(), "1");
					List<Situation> s2 = filter(response.getResult(), "2");
					List<Situation> s3 = filter(response.getResult(), "3");
					List<Situation> s4 = filter(response.getResult(), "4");
					Preferences.saveSituations(mActivity, s1, "1");
					Preferences.saveSituations(mActivity, s2, "2");
					Preferences.saveSituations(mActivity, s3, "3");
					Preferences.saveSituations(mActivity, s4, "4");
					// draw
					refreshWholeSituation();
				}
				if (timestampResponse.isSuccess()) {
					// update the server/local time diff
					List<Situation> timestamps = timestampResponse.getResult();
					// An empty list or a null timestamp leaves the saved difference unchanged.
					if(timestamps.size() > 0 && timestamps.get(0).getTimestamp() != null) {
						Long localTime = System.currentTimeMillis();
						Long serverTime = timestamps.get(0).getTimestamp();
						// Local minus server: 1,000,500 minus 1,000,000 gives 500. The value is
						// positive when the device clock is ahead.
						Long timeDiff = localTime - serverTime;
						Preferences.saveServerLocalTimeDiff(mActivity, timeDiff);
					}
					
				}
				// Runs whether or not either request succeeded.
				startRefresh();
			}
		}).setShowDialog(false).execute();
	}

	/**
	 * Keeps situations whose type equals stype exactly, in their original order. Null types are
	 * dropped.
	 */
	protected List<Situation> filter(List<Situation> situations, String stype) {
		List<Situation> list = new ArrayList<Situation>();
		for (Situation s : situations)
			if (s.getType() != null && s.getType().equals(stype))
				list.add(s);
		return list;
	}

	/**
	 * start periodic refresh of the situation map
	 */
	private void startRefresh() {
		situationThread = new Thread() {
			@Override
			public void run() {
				Thread thisThread=Thread.currentThread();
				while (true) {
					// The first refresh comes 60 seconds after start, then one every 300 seconds
					// (60 s plus 240 s). SystemClock.sleep ignores interrupts, so the loop ends
					// only through the check below: after logout, or once situationThread no
					// longer points to this thread.
					SystemClock.sleep(60 * 1000L);
					if (Preferences.isLogout(activity)||thisThread!=situationThread) {
						return;
					}		
					Message msg = new Message();
					msg.what = MSG_REFRESH_WHOLE;
					handler.sendMessage(msg);
					SystemClock.sleep(60 * 4 * 1000L);
				}
			}
		};
		situationThread.start();
	}

	/**
	 * Stores and draws one situation without redrawing the others.
	 */
	public void incomingNewSituation(Situation situation) {
		Preferences.saveSituation(activity, situation);
		activity.drawNewSituation(situation);
	}

	/**
	 * refresh situation map
	 */
	private void refreshWholeSituation() {
		// For each type, Preferences.resetSituation runs before that type's stored list is read
		// and handed to the activity.
		Preferences.resetSituation(activity, "1");
		Preferences.resetSituation(activity, "2");
		Preferences.resetSituation(activity, "3");
		Preferences.resetSituation(activity, "4");
		activity.refreshSituation(Preferences.getSituations(activity, "1"), "1");
		activity.refreshSituation(Preferences.getSituations(activity, "2"), "2");
		activity.refreshSituation(Preferences.getSituations(activity, "3"), "3");
		activity.refreshSituation(Preferences.getSituations(activity, "4"), "4");
	}

	public void destroy() {
		// Clearing the field is what stops the loop at its next check, because the interrupt does
		// not wake SystemClock.sleep.
		if (situationThread != null){
			situationThread.interrupt();
			situationThread=null;}
	}

	class SituationHandler extends Handler {
		/**
		 * Redraws on MSG_REFRESH_WHOLE; other codes are ignored.
		 */
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_REFRESH_WHOLE:
				refreshWholeSituation();
				break;
			}
		}
	}
}
