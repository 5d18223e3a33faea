/*
 * Fetches the latest situations and the server timestamp in the background for the Mexico
 * activity. On the UI thread, it saves the situations in Preferences grouped by type "1" to "4",
 * redraws them and records the local-minus-server clock difference. A background loop then sends a
 * message every few minutes to a Handler, which redraws all four types from Preferences.
 * incomingNewSituation saves and draws single pushed situations, and destroy ends the loop.
 */
package com.sollanix.phonetaxi.helper;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.sollanix.core.lazy.LongOperation;
import com.sollanix.phonetaxi.MainMexicoActivity;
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
public class SituationMexicoHelper implements Situations {
	/**
	 * Code sent by the refresh loop and matched in SituationHandler.
	 */
	private final static int MSG_REFRESH_WHOLE = 0;
	private MainMexicoActivity activity;
	private SituationHandler handler;
	private Thread situationThread;

	public SituationMexicoHelper(MainMexicoActivity mActivity) {
		activity = mActivity;
		// Built without a looper argument, so refreshes run on the looper of the thread that
		// creates this helper.
		handler = new SituationHandler();
		new LongOperation(mActivity, new LongOperation.Excution() {
			RequestResult<List<Situation>> response = null;
			RequestResult<List<Situation>> timestampResponse = null;

			@Override
			public void longExcute() {
				// One empty parameter map is shared by both requests.
				Map<String, Integer> map = new HashMap<String, Integer>();
				response = HttpClientUtil.performWEBSERVICEMulti(
						"get_latest_situations", map, Situation.class,
						mActivity);
				
				timestampResponse = HttpClientUtil.performWEBSERVICEMulti(
						"get_server_timestamp", map, Situation.class,mActivity);
			}

			@Override
			public void uiUpdate() {
				// Clearing happens before the success check, so a failed request leaves no
				// situations stored.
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
					// update the server/local time diff (seconds)
					List<Situation> timestamps = timestampResponse.getResult();
					// With no timestamp returned, or a null one, the stored difference stays as it
					// was.
					if(timestamps.size() > 0 && timestamps.get(0).getTimestamp() != null) {
						// Both values are in milliseconds, as Preferences.isOldMsg reads the
						// difference.
						Long localTime = System.currentTimeMillis();
						Long serverTime = timestamps.get(0).getTimestamp();
						// For example, 2,000,300 minus 2,000,000 gives 300, positive when the
						// device clock runs ahead of the server.
						Long timeDiff = localTime - serverTime;
						Preferences.saveServerLocalTimeDiff(mActivity, timeDiff);
					}
				}
				// Runs after either outcome of the two requests.
				startRefresh();
			}
		}).setShowDialog(false).execute();
	}

	/**
	 * Matches type against stype exactly and keeps the original order. Entries with a null type
	 * are skipped.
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
					// Refreshes come 60 seconds after start and then every 300 seconds (60 s plus
					// 240 s). Because SystemClock.sleep ignores interrupts, the loop stops only
					// here: on logout, or once situationThread has been replaced or cleared.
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
	 * Saves and draws one situation without redrawing the rest.
	 */
	public void incomingNewSituation(Situation situation) {
		Preferences.saveSituation(activity, situation);
		activity.drawNewSituation(situation);
	}

	/**
	 * refresh situation map
	 */
	private void refreshWholeSituation() {
		// Each type is passed to Preferences.resetSituation before its stored list is read back
		// and sent to the activity.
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
		// Setting the field to null ends the loop at its next check, since interrupting does not
		// cut SystemClock.sleep short.
		if (situationThread != null){
			situationThread.interrupt();
			situationThread=null;}
	}

	class SituationHandler extends Handler {
		/**
		 * Acts only on MSG_REFRESH_WHOLE; any other code is ignored.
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
