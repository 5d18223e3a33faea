package com.sollanix.phonetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.start.Device;
import com.sollanix.stubs.DispatchServer;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The tests' common ground: the dispatch stand-in for each test class, and a phone (Device) of
 * an edition, pointed at the stand-in, for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	public static final double[] MACAO = { 22.1987, 113.5439 };
	public static final double[] SAN_FRANCISCO = { 37.7750, -122.4183 };
	public static final double[] TIJUANA = { 32.5034, -116.9619 };

	protected static DispatchServer server;
	protected Device device;
	private final Set<Dialog> alerts = new HashSet<Dialog>();

	/** Started in the first test, not before the class: TLS must start where Robolectric set it up. */
	@Before
	public void startServer() throws Exception {
		if (server == null)
			server = new DispatchServer().start();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	@After
	public void switchOff() {
		if (device != null)
			device.shutdown();
		Parameters.current_version = Parameters.version_us;
	}

	/** A phone of the edition, at the position (null: no GPS fix yet), whose server setting points at the stand-in. */
	protected Device phone(int edition, double[] position) {
		Parameters.current_version = edition;
		device = new Device(null);
		Preferences.setServer(device.app, "127.0.0.1");
		if (position != null)
			device.setLocation(position[0], position[1]);
		return device;
	}

	/** Runs the phone until the condition holds; fails after the time. */
	protected void await(String what, long ms, Device.Condition c) {
		assertTrue("timed out waiting for " + what, device.runUntil(ms, c));
	}

	protected <T extends Activity> T awaitScreen(final Class<T> cls, long ms) {
		await(cls.getSimpleName(), ms, new Device.Condition() {
			@Override
			public boolean holds() {
				return cls.isInstance(device.top());
			}
		});
		return cls.cast(device.top());
	}

	/** The screen once it shows its content: some screens set it only after their first requests. */
	protected <T extends Activity> T awaitContent(Class<T> cls, long ms) {
		final T screen = awaitScreen(cls, ms);
		await(cls.getSimpleName() + "'s content", ms, new Device.Condition() {
			@Override
			public boolean holds() {
				return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount() > 0;
			}
		});
		return screen;
	}

	/** The latest dialog, once one shows. */
	protected AlertDialog awaitDialog(long ms) {
		final Dialog before = ShadowDialog.getLatestDialog();
		await("a dialog", ms, new Device.Condition() {
			@Override
			public boolean holds() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != before && d instanceof AlertDialog && d.isShowing();
			}
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The newest showing dialog not returned before, passing over progress ("loading") dialogs;
	 * it may have opened before the call.
	 */
	protected AlertDialog awaitAlert(long ms) {
		final AlertDialog[] found = new AlertDialog[1];
		await("a dialog", ms, new Device.Condition() {
			@Override
			public boolean holds() {
				for (Dialog d : ShadowDialog.getShownDialogs())
					if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() && !alerts.contains(d))
						found[0] = (AlertDialog) d;
				return found[0] != null;
			}
		});
		alerts.add(found[0]);
		return found[0];
	}

	/** The phone joins the Wi-Fi network ssid at the access point bssid and tells it as CONNECTIVITY_CHANGE. */
	protected void joinWifi(String ssid, String bssid) {
		WifiManager wifi = (WifiManager) device.app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setMacAddress(wifi.getConnectionInfo().getMacAddress());
		shadowOf(wifi).setConnectionInfo(info);
		device.useNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
		device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		device.step();
	}

	/** The showing dialog with this title, once one shows. */
	protected AlertDialog awaitDialog(final int titleId, long ms) {
		final String title = device.app.getString(titleId);
		final AlertDialog[] found = new AlertDialog[1];
		await("the dialog " + title, ms, new Device.Condition() {
			@Override
			public boolean holds() {
				for (Dialog d : ShadowDialog.getShownDialogs())
					if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
						found[0] = (AlertDialog) d;
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** A Macao edition phone with Bluetooth on, whose MAC the stand-in binds to driver 1001. */
	protected Device macaoPhone() {
		phone(Parameters.version_macao, MACAO);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		if (server.getDriver("1001") == null) {
			server.addDriver("1001", "Mac Driver", "5550100", "M100", "1");
			server.addTaxi("M100", "1", "", "", "");
			server.addDevice(Device.BLUETOOTH_MAC, "1001");
		}
		return device;
	}

	/**
	 * The Macao edition's main screen (on the macaoPhone unless one is made): the launcher's auto
	 * login signs in driver 1001, the account dialog it shows is closed, and the driver is online.
	 */
	protected MainActivity macaoMain() {
		if (device == null)
			macaoPhone();
		device.launch();
		MainActivity main = awaitScreen(MainActivity.class, 30000);
		press(awaitDialog(R.string.app_name, 30000), 0);
		await("the driver online", 30000, new Device.Condition() {
			@Override
			public boolean holds() {
				return server.xmpp().isAvailable("1001");
			}
		});
		return main;
	}

	/**
	 * Presses OK on the meter picker while another thread holds the Bluetooth helper, as its
	 * reconnect thread does while it connects: the screen must not wait for it.
	 */
	protected void pressWhileTheHelperConnects(final Object helper, AlertDialog pick) {
		new Thread() {
			@Override
			public void run() {
				synchronized (helper) {
					SystemClock.sleep(5000);
				}
			}
		}.start();
		SystemClock.sleep(100);
		long start = System.currentTimeMillis();
		press(pick, 0);
		assertTrue("the screen waited for the connect", System.currentTimeMillis() - start < 2500);
	}

	protected void press(AlertDialog d, int which) {
		d.getButton(which == 0 ? DialogInterface.BUTTON_POSITIVE : which).performClick();
		device.step();
	}

	protected void click(int id) {
		device.top().findViewById(id).performClick();
		device.step();
	}

	/** Seeds the driver's taxi (with its flag meter, if any) and a signed agreement with bank details. */
	protected void seed(DispatchServer.Driver driver, String taxi, String meter, String compid) {
		server.addTaxi(taxi, compid, meter, meter.isEmpty() ? "" : "F", meter.isEmpty() ? "" : "linvor");
		driver.hasBankInfo = true;
		driver.readDocumentVersion = server.lastDocumentVersion;
	}

	/** Waits for the edition's main screen with the driver online in prosody. */
	protected MainActivity online(Class<? extends MainActivity> screen, final String account) {
		final MainActivity main = awaitScreen(screen, 60000);
		await("the driver online in prosody and the main panel", 30000, new Device.Condition() {
			@Override
			public boolean holds() {
				return server.xmpp().isAvailable(account) && main.findViewById(R.id.driver_main_panel) != null;
			}
		});
		return main;
	}

	/** The stand-in dispatches an order to the driver, who accepts it on the request panel. */
	protected void acceptDispatchedOrder(final MainActivity main, String account) {
		server.newOrder("12 Pier St", 37.79, -122.39, "Union Sq", 37.788, -122.407, "15", account);
		await("the order request", 30000, new Device.Condition() {
			@Override
			public boolean holds() {
				return visible(main, R.id.driver_accept_reject_panel);
			}
		});
		assertEquals("12 Pier St", text(main, R.id.neworder_address));
		click(R.id.driver_accept);
		await("the confirm panel", 30000, new Device.Condition() {
			@Override
			public boolean holds() {
				return visible(main, R.id.driver_confirm_panel) && !text(main, R.id.confirmorder_cust).isEmpty();
			}
		});
		assertEquals("A", Preferences.getCurrentOrder(main).getOrderStatus());
	}

	/** How many times the speaker started the sound whose path or resource ends in name. */
	protected int played(String name) {
		int n = 0;
		synchronized (device.played) {
			for (String p : device.played)
				if (p.endsWith("/" + name))
					n++;
		}
		return n;
	}

	protected static boolean visible(Activity a, int id) {
		View v = a.findViewById(id);
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The first activity of the class the phone opened after the given one, once it opened one. */
	protected <T extends Activity> T awaitOpened(final Class<T> cls, final Activity after, long ms) {
		final Activity[] found = new Activity[1];
		await(cls.getSimpleName() + " after " + after.getClass().getSimpleName(), ms, new Device.Condition() {
			@Override
			public boolean holds() {
				for (int i = device.opened.indexOf(after) + 1; i < device.opened.size() && found[0] == null; i++)
					if (cls.isInstance(device.opened.get(i)))
						found[0] = device.opened.get(i);
				return found[0] != null;
			}
		});
		return cls.cast(found[0]);
	}
}
