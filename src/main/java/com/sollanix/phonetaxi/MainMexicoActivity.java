/*
 * Fits the shared main screen to the Mexico edition by overriding its hooks. Each create method
 * returns a new Mexico helper bound to this activity. The layout carries an action bar, and login
 * goes to the Mexico login screen.
 */
package com.sollanix.phonetaxi;

import android.app.Activity;

import com.sollanix.phonetaxi.bean.Order;
import com.sollanix.phonetaxi.helper.BTSerial;
import com.sollanix.phonetaxi.helper.BTSerialMexicoHelper;
import com.sollanix.phonetaxi.helper.DownloadAudio;
import com.sollanix.phonetaxi.helper.DownloadAudioMexicoHelper;
import com.sollanix.phonetaxi.helper.SituationMexicoHelper;
import com.sollanix.phonetaxi.helper.Situations;
import com.sollanix.phonetaxi.helper.XMPPBridge;
import com.sollanix.phonetaxi.helper.XMPPServiceBridgeMexico;
import com.sollanix.phonetaxi.util.ActionBarUtil;

/**
 * The main screen of the Mexico edition: the main screen with the Mexico helpers and an action
 * bar with the menu action.
 */
public class MainMexicoActivity extends MainActivity {

	@Override
	protected void setMainContentView() {
		setContentView(R.layout.activity_main_actionbar);
		ActionBarUtil.setActionBar(this, R.string.app_name);
	}

	@Override
	protected Class<? extends Activity> loginActivity() {
		// Returns the class, not an instance, so the caller decides when to start the login
		// screen.
		return LoginMexicoActivity.class;
	}

	@Override
	protected XMPPBridge createXmppBridge() {
		return new XMPPServiceBridgeMexico(this);
	}

	@Override
	protected Situations createSituationHelper() {
		return new SituationMexicoHelper(this);
	}

	@Override
	protected BTSerial createBTSerialHelper() {
		return new BTSerialMexicoHelper(this);
	}

	@Override
	protected DownloadAudio createDownloadAudioHelper() {
		return new DownloadAudioMexicoHelper(this);
	}

	@Override
	protected ChatPlayer createChatMedia() {
		return new ChatMediaMexico(this);
	}

	@Override
	protected String orderPrompt(Order order) {
		// Every order gets the same prompt key, whatever its pickup time; the US edition instead
		// picks a separate key for advance bookings.
		return "ordercoming";
	}
}
