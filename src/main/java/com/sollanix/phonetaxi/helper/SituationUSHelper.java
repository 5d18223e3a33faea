/*
 * Loads the latest situations and the server clock once, at construction. It stores the situations
 * in Preferences split by type "1" to "4" and pushes each type's stored list to MainUSActivity.
 * After that first load, a background thread posts MSG_REFRESH_WHOLE to SituationHandler every
 * five minutes, so refreshWholeSituation runs again from Preferences without a new web call.
 * Single situations that arrive later are stored and drawn through incomingNewSituation. destroy
 * ends the refresh loop by clearing situationThread, which the loop compares against itself.
 */
package com.sollanix.phonetaxi.helper;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.sollanix.core.lazy.LongOperation;
import com.sollanix.phonetaxi.MainUSActivity;
import com.sollanix.phonetaxi.bean.Situation;
import com.sollanix.phonetaxi.communication.RequestResult;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.util.HttpClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SituationUSHelper implements Situations {
	/**
	 * The refresh loop keeps running only while this field still points at its own thread, so
	 * destroy or a second startRefresh makes an older thread exit at its next check.
	 */
	private Thread situationThread;
	private MainUSActivity activity;
	private SituationHandler handler;
	
	private static final int MSG_REFRESH_WHOLE = 0;
	

	public SituationUSHelper(final MainUSActivity mActivity) {
		activity = mActivity;
		// The no-argument Handler binds to the Looper of the constructing thread, so the
		// constructor must run on a thread that has a Looper, and refreshes posted from the
		// background thread run on that thread.
		handler = new SituationHandler();
		
		new LongOperation(mActivity, new LongOperation.Excution() {
            RequestResult<List<Situation>> response = null;
            RequestResult<List<Situation>> timestampResponse = null;
            
            @Override
            public void longExcute() {
                Map<String, Integer> map = new HashMap<String, Integer>();
                
                
                // Both calls share the same empty parameter map, and the timestamp reply is also
                // parsed as Situation objects, of which only the first one's getTimestamp is used.
                response = HttpClientUtil.performWEBSERVICEMulti("get_latest_situations", map, Situation.class, mActivity);
                timestampResponse = HttpClientUtil.performWEBSERVICEMulti("get_server_timestamp", map, Situation.class, mActivity);
            }
            
            @Override
            public void uiUpdate() {
                // This runs before the success check, so a failed fetch still leaves the stored
                // situations cleared.
                Preferences.clearAllSituation(mActivity);
                //Refresh new situation
                if(response.isSuccess()) {
                    
                    System.out.println("____" + response.getResult().size());
                    // Each filter pass builds a new list from the full result, so a situation
                    // whose type is null or outside "1" to "4" is stored under none of them.
                    List<Situation> s1 = filter(response.getResult(), "1");
                    List<Situation> s2 = filter(response.getResult(), "2");
                    List<Situation> s3 = filter(response.getResult(), "3");
                    List<Situation> s4 = filter(response.getResult(), "4");
                    Preferences.saveSituations(mActivity, s1, "1");
                    Preferences.saveSituations(mActivity, s2, "2");
                    Preferences.saveSituations(mActivity, s3, "3");
                    Preferences.saveSituations(mActivity, s4, "4");
                    refreshWholeSituation();
                }
                
                //Calculate the server and local time difference
                if(timestampResponse.isSuccess()) {
                    List<Situation> timestamps = timestampResponse.getResult();
                    
                    // An empty list or a null timestamp leaves the previously saved difference
                    // untouched; for example, a local time of 1,000,500 and a server time of
                    // 1,000,000 save a difference of 500.
                    if(timestamps.size() > 0 && timestamps.get(0).getTimestamp() != null) {
                        Long localTime = System.currentTimeMillis();
                        Long serverTime = timestamps.get(0).getTimestamp();
                        // Both values are in milliseconds, as Preferences.isOldMsg reads the
                        // difference: a positive difference means the local clock is ahead.
                        Long timeDiff = localTime - serverTime;
                        Preferences.saveServerLocalTimeDiff(mActivity, timeDiff);
                    }
                }
                
                //Start the periodic situation refresh
                startRefresh();
            }

            
       }).setShowDialog(false).execute();
    }

	/**
	 * Keeps the input order and skips null types; for example, types "1", null, "2", "1" filtered
	 * by "1" return the first and fourth items, and an empty input gives an empty list.
	 */
	protected List<Situation> filter(List<Situation> situations, String type) {
	    
	    List<Situation> list = new ArrayList<Situation>();
	    
	    for(Situation s: situations) {
	        if(s.getType() != null && s.getType().equals(type)) {
	            list.add(s);
	        }
	    }
	    return list;
	}

    private void startRefresh() {
		situationThread = new Thread() {
			public void run() {
				Thread thisThread = Thread.currentThread();
				while (true) {
					//Wait one minute, refresh, then wait four more minutes
				    SystemClock.sleep(60 * 1000); 
				    
					// The check happens once per cycle, right after the one-minute sleep, so
					// refreshes land at minutes 1, 6, 11 and so on, and a logout or destroy takes
					// effect up to five minutes later.
					if (Preferences.isLogout(activity) || thisThread != situationThread) {
						break;
					}
					Message msg = new Message();
					msg.what = MSG_REFRESH_WHOLE;
					// Sending through the handler moves the refresh off this background thread
					// onto the thread that owns the handler's Looper.
					handler.sendMessage(msg);
					SystemClock.sleep(60 * 1000 * 4);
				}
			}
		};
		situationThread.start();
	}

	/**
	 * Stores the single situation and draws it directly, without the per-type reset and full
	 * redraw.
	 */
	public void incomingNewSituation(Situation situation) {
	    
	    Preferences.saveSituation(activity, situation);
		activity.drawNewSituation(situation);
	}

	/**
	 * Also reached from SituationHandler, so it reads only what Preferences already holds and
	 * makes no network call.
	 */
	private void refreshWholeSituation() {
	    
	    Preferences.resetSituation(activity, "1");
	    Preferences.resetSituation(activity, "2");
	    Preferences.resetSituation(activity, "3");
	    Preferences.resetSituation(activity, "4");
		
		activity.refreshSituation(Preferences.getSituations(this.activity, "1"), "1");
		activity.refreshSituation(Preferences.getSituations(this.activity, "2"), "2");
		activity.refreshSituation(Preferences.getSituations(this.activity, "3"), "3");
		activity.refreshSituation(Preferences.getSituations(this.activity, "4"), "4");
	}

	class SituationHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_REFRESH_WHOLE :
					refreshWholeSituation();
					break;
			}
		}
	}
	
	/**
	 * The interrupt alone does not stop the loop, because SystemClock.sleep keeps sleeping after
	 * an interrupt; setting the field to null is what makes the loop's identity check break.
	 */
	public void destroy() {
		if (situationThread != null) {
			situationThread.interrupt();
			situationThread = null;
		}
	}
}
