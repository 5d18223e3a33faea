/*
 * Tests the app's background services and system hooks: the zone-price download driven by the
 * company's time, the nightly reboot postponed by a current order, the watchdogs started at login
 * that switch data and Bluetooth back on, boot handling by edition, and crash reporting. Each test
 * sets up the phone with phone(version, place), launches the app or starts a service, then polls
 * with await. calls counts the requests the server logged by name, and Tee captures standard
 * output so log lines can be awaited. The time zone, the System streams and the default
 * uncaught-exception handler are changed only inside try blocks that restore them.
 */
package com.sollanix.phonetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.sollanix.core.util.SystemUtil;
import com.sollanix.phonetaxi.bean.Order;
import com.sollanix.phonetaxi.bean.Position;
import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.dao.FFZDAO;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.service.AutoUpdateApkService;
import com.sollanix.phonetaxi.service.BluetoothService;
import com.sollanix.phonetaxi.service.FFZService;
import com.sollanix.phonetaxi.service.NetworkService;
import com.sollanix.phonetaxi.service.RebootService;
import com.sollanix.start.Device;
import com.sollanix.stubs.DispatchServer;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Map;
import java.util.Observable;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class ServicesTest extends AppTest {
	/**
	 * A logged call starts with the function name and a space; the space keeps a name from also
	 * matching longer names that share its prefix.
	 */
	private int calls(String fn) {
		int n = 0;
		for (String c : server.getCalls())
			if (c.startsWith(fn + " "))
				n++;
		return n;
	}

	/**
	 * Runs the phone until the login screen shows its layout, so that its first background task
	 * (GPS wait, device look-up) is over before the test ends.
	 */
	private void awaitLoginLayout(Class<? extends Activity> cls) {
		// The content view's first child shows that the activity has set its layout.
		awaitScreen(cls, 20000);
		await(cls.getSimpleName() + "'s layout", 20000, new Device.Condition() {
			@Override
			public boolean holds() {
				return ((ViewGroup) device.top().findViewById(android.R.id.content)).getChildCount() > 0;
			}
		});
	}

	@Test
	public void cityChoiceDownloadsTheZonePricesWhenTheCompanysTimeChanges() throws Exception {
		// before and after bracket the fare additions, and the stored update time must fall
		// between them, so it dates from when the fares were added, not from the phone's download.
		long before = System.currentTimeMillis();
		server.addFixedFare("2", "11", "12", "25", "20", "40", "1");
		// Company 4's fare from zone 11 to 13 must not reach this phone, which the null lookup
		// below checks.
		server.addFixedFare("4", "11", "13", "99", "99", "99", "1");
		long after = System.currentTimeMillis();
		phone(Parameters.version_us, SAN_FRANCISCO);
		TaxiDriverApplication app = (TaxiDriverApplication) device.app;
		DispatchServer.Driver driver = server.addDriver(SystemUtil.getWiFiMacAddress(app), "Bo Driver", "5550102", "T202", "2");
		server.addTaxi("T202", "2", "", "", "");
		driver.hasBankInfo = true;
		driver.readDocumentVersion = server.lastDocumentVersion;
		// A run that died while writing the table left UPDATING; the launcher resets it.
		Preferences.setFFZStatus(app, "UPDATING");
		// The first download fails; the retry gets the prices.
		server.failingPriceDownloads = 1;
		device.launch();
		// The city dialog shows once the launcher has the fix, with the phone's city preselected.
		press(awaitAlert(30000), 0);
		final LoginUSActivity login = awaitScreen(LoginUSActivity.class, 10000);
		await("the zone prices and the login button", 30000, new Device.Condition() {
			@Override
			public boolean holds() {
				View button = login.findViewById(R.id.login);
				return button != null && button.getVisibility() == View.VISIBLE
						&& "UPDATED".equals(Preferences.getFFZStatus(login));
			}
		});
		long time = Preferences.getLastFFZUpdateTime(app);
		assertTrue(time >= before && time <= after);
		FFZDAO dao = new FFZDAO(app);
		assertEquals("25", dao.getFFZ("1", 11, 12).getPrice());
		assertEquals("40", dao.getFFZ("1", 11, 12).getRound_trip_price());
		assertNull("another company's price", dao.getFFZ("1", 11, 13));

		// Same time on the server: nothing is downloaded.
		int downloads = calls("get_fixed_district_price_by_compid");
		final int checks = calls("get_company_info");
		device.app.startService(new Intent(device.app, FFZService.class));
		await("the time check", 5000, new Device.Condition() {
			@Override
			public boolean holds() {
				return calls("get_company_info") > checks;
			}
		});
		// Half a second more, so a download following the check would be counted before the
		// comparison.
		device.runUntil(500, null);
		assertEquals(downloads, calls("get_fixed_district_price_by_compid"));

		// The company changes a price: the next start replaces the table.
		server.addFixedFare("2", "11", "14", "30", "28", "55", "1");
		// changed bounds the new update time from above, and the old time bounds it from below.
		long changed = System.currentTimeMillis();
		device.app.startService(new Intent(device.app, FFZService.class));
		await("the new zone prices", 20000, new Device.Condition() {
			@Override
			public boolean holds() {
				TaxiDriverApplication app = (TaxiDriverApplication) device.app;
				return Preferences.getLastFFZUpdateTime(app) != time && "UPDATED".equals(Preferences.getFFZStatus(app));
			}
		});
		assertEquals(downloads + 1, calls("get_fixed_district_price_by_compid"));
		assertTrue(Preferences.getLastFFZUpdateTime(app) > time && Preferences.getLastFFZUpdateTime(app) <= changed);
		assertEquals("30", dao.getFFZ("1", 11, 14).getPrice());
		// The fare from before survives alongside the new one after the table is replaced.
		assertEquals("25", dao.getFFZ("1", 11, 12).getPrice());
	}

	/** Everything printed meanwhile is kept as well as shown. */
	private static class Tee extends OutputStream {
		final ByteArrayOutputStream kept = new ByteArrayOutputStream();
		final PrintStream shown;

		Tee(PrintStream shown) {
			this.shown = shown;
		}

		@Override
		public synchronized void write(int b) {
			kept.write(b);
			shown.write(b);
		}

		synchronized String text() {
			return kept.toString();
		}
	}

	@Test
	public void nightlyRebootWaitsForTheCurrentOrderThenCallsSu() throws Exception {
		phone(Parameters.version_macao, MACAO);
		ShadowBuild.setManufacturer("samsung");
		Order order = new Order();
		order.setPickup(new Position(22.19, 113.54, "Largo do Senado"));
		order.setNearby(new Position(22.19, 113.54, "Largo do Senado"));
		order.setTimestamp(System.currentTimeMillis());
		// Status "A" makes this a current order, which makes the due timer log that it reboots
		// later.
		order.setOrderStatus("A");
		Preferences.saveCurrentOrder(device.app, order);
		// The phone's clock shows 23:59:57: the nightly timer is due in about 3 s.
		long day = 24 * 3600 * 1000L;
		// The shift that puts the local time 3 s before midnight. For example, at 10:00:00 UTC,
		// day - 3000 - 36,000,000 gives 50,397,000 ms, which is 13:59:57, and 10:00:00 plus that
		// reads 23:59:57.
		long offset = (day - 3000 - System.currentTimeMillis() % day) % day;
		TimeZone zone = TimeZone.getDefault();
		PrintStream out = System.out, err = System.err;
		final Tee tee = new Tee(out);
		// Offsets over half a day lose one day, keeping the same clock time within ±12 h: 13:59:57
		// becomes -10:00:03, and 10:00:00 UTC still reads 23:59:57.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Nightly"));
		System.setOut(new PrintStream(tee, true));
		// Both streams go to the Tee with autoflush, so log lines become searchable as soon as
		// they are printed.
		System.setErr(new PrintStream(tee, true));
		try {
			device.app.startService(new Intent(device.app, RebootService.class));
			await("the nightly timer", 8000, new Device.Condition() {
				@Override
				public boolean holds() {
					return tee.text().contains("Have order, reboot later");
				}
			});
			assertFalse(tee.text().contains("Real Reboot"));
			// With the order cleared, the next attempt must go ahead, and the su path in the
			// output shows it did.
			Preferences.clearOldOrders(device.app);
			await("the reboot", 15000, new Device.Condition() {
				@Override
				public boolean holds() {
					return tee.text().contains("/system/xbin/su");
				}
			});
			assertTrue(tee.text().contains("Real Reboot"));
		} finally {
			System.setOut(out);
			System.setErr(err);
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void loginStartsTheWatchdogsThatRestoreDataAndBluetooth() throws Exception {
		phone(Parameters.version_macao, MACAO);
		device.launch();
		await("the watchdog services", 20000, new Device.Condition() {
			@Override
			public boolean holds() {
				return device.service(NetworkService.class) != null && device.service(BluetoothService.class) != null
						&& device.service(AutoUpdateApkService.class) != null;
			}
		});
		BluetoothService bt = device.service(BluetoothService.class);
		int id = shadowOf(bt).getLastForegroundNotificationId();
		assertNotEquals("a foreground notification needs an id other than 0", 0, id);
		NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(id));

		// The network goes and the radio is switched off: within 10 s both come back on.
		final TelephonyManager tm = (TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE);
		// Data off, no active network and the Bluetooth adapter disabled: all three must be undone
		// by the services.
		shadowOf(tm).setDataEnabled(false);
		shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		BluetoothAdapter.getDefaultAdapter().disable();
		// The 12 s await leaves room beyond the 10 s promised.
		await("mobile data and Bluetooth on", 12000, new Device.Condition() {
			@Override
			public boolean holds() {
				return tm.isDataEnabled() && BluetoothAdapter.getDefaultAdapter().isEnabled();
			}
		});

		// The update checker reports to the service every 5 minutes (the stand-in finds no update);
		// a check runs without upsetting the service.
		Observable checker = ReflectionHelpers.getField(device.service(AutoUpdateApkService.class), "aua");
		// Exactly one observer on the checker, the service itself.
		assertEquals(1, checker.countObservers());
		// Moving the main looper on by 5 minutes makes the check due, and the service must still
		// exist afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		device.step();
		assertNotNull(device.service(AutoUpdateApkService.class));
	}

	@Test
	public void bootOpensTheMacaoEditionWithTheKeyguardOff() throws Exception {
		phone(Parameters.version_us, SAN_FRANCISCO);
		KeyguardManager km = (KeyguardManager) device.app.getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock keyguard = km.newKeyguardLock("test");
		ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(keyguard);
		device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		device.runUntil(300, null);
		assertTrue("the US edition keeps its lock screen", lock.isEnabled());
		// opened lists the activities the device has started, so empty means the US boot launched
		// nothing.
		assertTrue("the US edition waits for the driver", device.opened.isEmpty());

		Parameters.current_version = Parameters.version_macao;
		device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		awaitLoginLayout(LoginActivity.class);
		assertFalse(lock.isEnabled());
		// The first activity opened on the Macao boot is ExitActivity, ahead of the login screen
		// awaited above.
		assertTrue(device.opened.get(0) instanceof ExitActivity);
	}

	@Test
	public void crashInAnActivityIsReportedAndEndsTheProcess() throws Exception {
		// The app installs its own default handler, and finally puts the saved one back so that
		// later tests don't end through it.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		try {
			phone(Parameters.version_macao, MACAO);
			device.launch();
			awaitLoginLayout(LoginActivity.class);
			// An uncaught throw on a plain thread goes to the default handler, which must report
			// the error and end the process.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					throw new IllegalStateException("meter frame lost");
				}
			});
			t.start();
			t.join(15000);
			// Two more seconds for the report to reach the server.
			device.runUntil(2000, null);
			assertTrue("the process ended", device.ended());
			Map<String, String> log = server.getErrorLogs().get(server.getErrorLogs().size() - 1);
			// The report joins lines with "<br/>", and its first line is the exception's toString.
			assertTrue(log.get("errorlog").startsWith("java.lang.IllegalStateException: meter frame lost<br/>"));
			// The stack trace names this test class, where the throwing Runnable is defined.
			assertTrue(log.get("errorlog").contains("ServicesTest"));
			// The report carries the Build manufacturer, which is "robolectric" under Robolectric.
			assertEquals("robolectric", log.get("manufacturer"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
