package com.sollanix.phonetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.sollanix.core.date.KDate;
import com.sollanix.phonetaxi.bean.ChatEntity;
import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.dao.ChatDAO;
import com.sollanix.phonetaxi.helper.BTSerial;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.start.Device;
import com.sollanix.stubs.BtMeter;
import com.sollanix.stubs.DispatchServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/** The Mexico main screen, through the Mexico helpers. */
public class MainMexicoTest extends AppTest {
	private static final String METER = "00:11:22:33:44:66";

	@Test
	public void orderIsDispatchedAcceptedAndLogoutReturnsToTheMexicoLogin() {
		phone(Parameters.version_mexico, TIJUANA);
		new BtMeter("linvor", METER).install();
		// What the driver's last login stored: the account and the taxi's flag meter.
		Preferences.setAccountID(device.app, "3001");
		Preferences.saveBTAddress(device.app, METER);
		DispatchServer.Driver driver = server.addDriver("3001", "Luis Driver", "5550102", "M301", "5");
		seed(driver, "M301", METER, "5");
		// An unread chat without a voice file plays the bundled sound.
		ChatEntity chat = new ChatEntity();
		chat.setMsgFlag("call_center");
		chat.setFilePath("");
		chat.setDate(KDate.getCurKDate());
		new ChatDAO(device.app).addChat(chat, driver.uid);
		device.launch();
		// The login screen logs the stored account in by itself.
		MainActivity main = online(MainMexicoActivity.class, "3001");
		// Pairing again while the reconnect thread connects (it holds the helper) does not hold
		// up the screen.
		final BTSerial helper = ReflectionHelpers.getField(main, "btSerialHelper");
		helper.showBTOptions(false);
		AlertDialog pick = awaitDialog(R.string.select_bt, 10000);
		pressWhileTheHelperConnects(helper, pick);
		acceptDispatchedOrder(main, "3001");
		await("the chat and the ok sound", 30000, new Device.Condition() {
			@Override
			public boolean holds() {
				return played("" + R.raw.testincoming) > 0 && played("" + R.raw.ok) > 0;
			}
		});
		assertEquals("the chat, beep and prompt players", 3, device.playersHeld());
		// The order sound cannot be made and the next order has no fee: its pickup voice plays.
		ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://" + device.app.getPackageName() + "/" + R.raw.ordercoming),
				new IOException("no sound"));
		final DispatchServer.Order o = server.newOrder("5 Calle Sur", 32.50, -116.96, null, null, null, "", "3001");
		await("the pickup voice twice", 40000, new Device.Condition() {
			@Override
			public boolean holds() {
				return played("o" + o.id + "_pickup.mp3") == 2;
			}
		});
		click(R.id.logout);
		awaitScreen(LoginMexicoActivity.class, 30000);
	}
}
