package com.sollanix.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import com.sollanix.core.util.SystemUtil;
import com.sollanix.phonetaxi.ExitActivity;
import com.sollanix.phonetaxi.LoginUSActivity;
import com.sollanix.phonetaxi.R;
import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.stubs.BtMeter;
import com.sollanix.stubs.DispatchServer;
import com.sollanix.stubs.TaxiBoxx;
import com.sollanix.stubs.TranslationPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start (mvn -q test -Pstart -Dedition=1|2|3 [-Dseconds=N]): not a test. It starts the
 * stand-ins, sets the edition as a build of it would, then lets the Device run the app from its
 * launcher, saving a screenshot of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
	private static final double[][] POSITION = { { 22.1987, 113.5439 }, { 37.7750, -122.4183 }, { 32.5034, -116.9619 } };

	@Test
	public void start() throws Exception {
		int edition = Integer.getInteger("edition", Parameters.version_us);
		long seconds = Long.getLong("seconds", 90);
		Parameters.current_version = edition;
		DispatchServer server = new DispatchServer().start();
		TaxiBoxx box = new TaxiBoxx().start();
		TranslationPeer peer = new TranslationPeer().start();
		BtMeter meter = null;
		try {
			File screens = new File("target/screens");
			if (screens.isDirectory())
				for (File f : screens.listFiles())
					f.delete();
			final Device device = new Device(screens);
			Preferences.setServer(device.app, "127.0.0.1");
			Preferences.setTaxiboxxIP(device.app, box.address());
			meter = new BtMeter("linvor", "00:11:22:33:44:55").install();
			// The dispatch centre knows this phone and its driver: the US edition logs in by the
			// WiFi MAC, the others by the device's Bluetooth MAC or the flag meter's.
			String compid = edition == Parameters.version_us ? "2" : edition == Parameters.version_mexico ? "5" : "1";
			String wifiMac = SystemUtil.getWiFiMacAddress(device.app);
			System.out.println("This phone: WiFi MAC " + wifiMac + ", Bluetooth MAC " + SystemUtil.getMacAddress(device.app));
			final String account = edition == Parameters.version_us ? wifiMac : "1001";
			DispatchServer.Driver driver = server.addDriver(account, "Demo Driver", "5550100", "T100", compid);
			driver.hasBankInfo = true;
			driver.readDocumentVersion = server.lastDocumentVersion;
			if (SystemUtil.getMacAddress(device.app) != null)
				server.addDevice(SystemUtil.getMacAddress(device.app), "1001");
			server.addDevice("00:11:22:33:44:55", "1001");
			server.addTaxi("T100", compid, "00:11:22:33:44:55", "F", "linvor");
			device.setLocation(POSITION[edition - 1][0], POSITION[edition - 1][1]);
			device.launch();
			device.runUntil(seconds * 1000, new Device.Condition() {
				boolean cityConfirmed, loginTapped;

				@Override
				public boolean holds() {
					// The driver's two taps: the preselected city, then Log in on the US screen.
					Dialog d = ShadowDialog.getLatestDialog();
					if (!cityConfirmed && device.top() instanceof ExitActivity && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
						cityConfirmed = true;
						((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					}
					Activity top = device.top();
					if (!loginTapped && top instanceof LoginUSActivity && top.findViewById(R.id.login) != null
							&& top.findViewById(R.id.login).getVisibility() == View.VISIBLE
							&& "UPDATED".equals(Preferences.getFFZStatus(top))) {
						loginTapped = true;
						top.findViewById(R.id.login).performClick();
					}
					return device.ended();
				}
			});
			Activity top = device.top();
			if (top != null)
				device.shoot(top.getWindow().getDecorView(), "last-" + top.getClass().getSimpleName());
			System.out.println("Screens opened: " + device.opened);
			System.out.println("Driver " + account + " online in prosody: " + server.xmpp().isAvailable(account));
		} finally {
			if (meter != null)
				meter.stop();
			peer.stop();
			box.stop();
			server.stop();
		}
	}
}
