/*
 * Fits the shared main screen to the US edition by overriding its hooks. Each create method
 * returns a new US helper bound to this activity, and the layout carries an action bar. Order
 * prompts tell an advance booking from an immediate order. It also shows the server's cancellation
 * of an advance booking in a warning dialog.
 */
package com.sollanix.phonetaxi;

import android.app.Activity;

import com.sollanix.phonetaxi.bean.CanceledAdvancedOrder;
import com.sollanix.phonetaxi.bean.Order;
import com.sollanix.phonetaxi.helper.BTSerial;
import com.sollanix.phonetaxi.helper.BTSerialUSHelper;
import com.sollanix.phonetaxi.helper.DownloadAudio;
import com.sollanix.phonetaxi.helper.DownloadAudioUSHelper;
import com.sollanix.phonetaxi.helper.SituationUSHelper;
import com.sollanix.phonetaxi.helper.Situations;
import com.sollanix.phonetaxi.helper.XMPPBridge;
import com.sollanix.phonetaxi.helper.XMPPServiceBridgeUS;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.util.ActionBarUtil;
import com.sollanix.phonetaxi.util.DialogUtil;

/**
 * The main screen of the US edition: the main screen with the US helpers, advance bookings and
 * an action bar with the menu button.
 */
public class MainUSActivity extends MainActivity {

	@Override
	protected void setMainContentView() {
		setContentView(R.layout.activity_main_actionbar);
		ActionBarUtil.setActionBar(this, R.string.app_name);
	}

	@Override
	protected Class<? extends Activity> loginActivity() {
		return LoginUSActivity.class;
	}

	@Override
	protected XMPPBridge createXmppBridge() {
		return new XMPPServiceBridgeUS(this);
	}

	@Override
	protected Situations createSituationHelper() {
		return new SituationUSHelper(this);
	}

	@Override
	protected BTSerial createBTSerialHelper() {
		return new BTSerialUSHelper(this);
	}

	@Override
	protected DownloadAudio createDownloadAudioHelper() {
		// The flag is true unless the stored flag_controler value equals the empty string, so a
		// null value also gives true.
		return new DownloadAudioUSHelper(this, !"".equals(Preferences.getFlag_controler(this)));
	}

	@Override
	protected ChatPlayer createChatMedia() {
		return new ChatMediaUS(this);
	}

	@Override
	protected String orderPrompt(Order order) {
		// Any non-null set_pickup_time, even an empty one, selects the advance booking prompt;
		// only null gives the ordinary one.
		return order.getSet_pickup_time() != null ? "advancedorderincoming" : "ordercoming";
	}

	/** Tells the driver which advance booking the server cancelled. */
	public void incomingCanceledAdvancedOrder(CanceledAdvancedOrder order) {
		resetMyBeDimRunnable();
		// The text is the cancellation message, then the formatted pickup time, then the pickup
		// address, each on its own line.
		DialogUtil.showWarningDialog(this, getString(R.string.canceledadvancedordertoyou) + "\n"
				+ order.getFormattedpickup_time() + "\n" + order.getPickup_address());
	}
}
