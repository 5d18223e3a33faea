package com.sollanix.phonetaxi;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollanix.phonetaxi.preferences.Preferences;

/**
 * The application object. It holds the SharedPreferences that Preferences reads and writes.
 */
public class TaxiDriverApplication extends Application {

	public SharedPreferences getmPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public String getStoredUserId() {
		return Preferences.getUserId(getmPrefs());
	}
}
