/*
 * Drives the Macao main screen against the dispatch server held by the AppTest base. It covers
 * situation reports in both directions, the meter's status bytes blanking and restoring the screen
 * together with the driver's presence at the server, a moved location giving one position upload,
 * and the idle dimming. Each test reaches the main screen through macaoMain, then changes the
 * device or the server. It polls with await until the expected state appears, because the app does
 * its work on background threads and loopers.
 */
package com.sollanix.phonetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sollanix.phonetaxi.bean.Position;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.service.XMPPService;
import com.sollanix.start.Device;
import com.sollanix.stubs.BtMeter;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The Macao main screen's road situations, sleep and wake by the meter, position upload and dimming. */
public class MainScreenTest extends AppTest {
	/**
	 * Compares with a tolerance of 1e-6 rather than ==, so a latitude that went through the server
	 * and preferences still matches if it picked up rounding; an empty list gives false.
	 */
	private static boolean has(List<Position> positions, double lat) {
		for (Position p : positions)
			if (Math.abs(p.getLat() - lat) < 1e-6)
				return true;
		return false;
	}

	@Test
	public void situationButtonsGoToTheServerAndTheServersSituationsAreStored() throws Exception {
		macaoPhone();
		// The server pushes a type "2" situation; the first await checks that the app stored it in
		// its preferences under type "2".
		server.xmpp().sendSituation("2", 22.2001, 113.5501);
		final MainActivity main = macaoMain();
		final String uid = server.getDriver("1001").uid;
		await("the server's situation stored", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				return has(Preferences.getSituations(main, "2"), 22.2001);
			}
		});
		// By the time the situation is stored, the app's preferences must also hold a
		// ServerLocalTimeDiff entry.
		assertTrue(((TaxiDriverApplication) main.getApplication()).getmPrefs().contains("ServerLocalTimeDiff"));

		// The four situation buttons in this order; the expected string below maps them to types 1
		// to 4.
		for (int button : new int[] { R.id.driver_traffic, R.id.driver_speed, R.id.driver_smoke, R.id.driver_business })
			click(button);
		final List<String> sent = new ArrayList<String>();
		await("four situations at the server", 15000, new Device.Condition() {
			@Override
			public boolean holds() {
				// holds() runs on every poll, so the list is rebuilt each time rather than piling
				// up duplicates.
				sent.clear();
				for (Map<String, String> s : server.getSituations())
					if (uid.equals(s.get("uid")))
						sent.add(s.get("type") + "@" + s.get("lat").substring(0, 5));
				// Exactly four: a fifth report would never satisfy this, and the await would time
				// out.
				return sent.size() == 4;
			}
		});
		assertEquals("[1@22.19, 2@22.19, 3@22.19, 4@22.19]", sent.toString());

		// This situation carries the driver's account "1001" as a last argument, and it must still
		// be stored under type "3".
		server.xmpp().sendSituation("3", 22.1950, 113.5400, "1001");
		await("the situation message stored", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				return has(Preferences.getSituations(main, "3"), 22.1950);
			}
		});
	}

	@Test
	public void meterStatusZeroPutsThePhoneToSleepAndAFlagWakesIt() throws Exception {
		// The meter is stopped in finally, so a failed assertion doesn't leave it running into
		// later tests.
		BtMeter meter = new BtMeter("linvor", "00:11:22:33:44:55").install();
		try {
			macaoPhone();
			// Saved before macaoMain, so the main screen finds a meter that is already paired.
			Preferences.saveBTAddress(device.app, meter.getAddress()); // paired on an earlier day
			final MainActivity main = macaoMain();
			final View black = main.findViewById(R.id.black_panel);
			// Meanwhile the service builds its session in the background (it holds the service
			// for seconds while the server is slow): the screen keeps running.
			final XMPPService xmpp = device.service(XMPPService.class);
			new Thread() {
				@Override
				public void run() {
					// Holds the service's monitor for 8 s, so any app code that synchronizes on
					// the service waits behind it; blanking the screen must not be such code.
					synchronized (xmpp) {
						SystemClock.sleep(8000);
					}
				}
			}.start();
			// start is taken just before status '0'; blanking plus one more second must fit within
			// 4 s, half of the 8 s the service is held.
			long start = System.currentTimeMillis();
			meter.sendStatus('0');
			await("the screen blanked", 5000, new Device.Condition() {
				@Override
				public boolean holds() {
					return black.getVisibility() == View.VISIBLE;
				}
			});
			// Keeps the device running one more second after blanking, then checks that the screen
			// thread was not stuck.
			device.runUntil(1000, null);
			assertTrue("the screen waited for the session", System.currentTimeMillis() - start < 4000);
			await("sleep", 15000, new Device.Condition() {
				@Override
				public boolean holds() {
					// Sleep has three parts: the screen is blanked, driver 1001 is no longer
					// available over XMPP, and the server's jabber id for the meter's Bluetooth
					// MAC is "-1".
					return black.getVisibility() == View.VISIBLE && !server.xmpp().isAvailable("1001")
							&& "-1".equals(server.getDeviceJabberIds().get(Device.BLUETOOTH_MAC));
				}
			});
			assertEquals(View.GONE, main.findViewById(R.id.driver_main_panel).getVisibility());
			// Status '1' reverses all three: the panel returns, the driver is available, and the
			// device's jabber id equals the driver's again.
			meter.sendStatus('1');
			await("wake", 15000, new Device.Condition() {
				@Override
				public boolean holds() {
					return black.getVisibility() == View.GONE && server.xmpp().isAvailable("1001")
							&& server.getDriver("1001").jabberId.equals(server.getDeviceJabberIds().get(Device.BLUETOOTH_MAC));
				}
			});
			assertEquals(View.VISIBLE, main.findViewById(R.id.driver_main_panel).getVisibility());
		} finally {
			meter.stop();
		}
	}

	@Test
	public void positionGoesUpAfterAMoveAndTheIdleScreenDims() throws Exception {
		final MainActivity main = macaoMain();
		// before counts the uploads already made, and the current_lat of the last one is the
		// baseline latitude.
		final int before = server.getPositions().size();
		final double lat = Double.parseDouble(server.getPositions().get(before - 1).get("current_lat"));
		// Moving 0.001 degree from MACAO must add exactly one upload, and its latitude must be lat
		// + 0.001 within 0.0001.
		device.setLocation(MACAO[0] + 0.001, MACAO[1]);
		await("the moved position at the server", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				return server.getPositions().size() == before + 1;
			}
		});
		assertEquals(lat + 0.001, Double.parseDouble(server.getPositions().get(before).get("current_lat")), 0.0001);

		// The dim countdown counts 60 real seconds (Thread.sleep): skip to its last nine, over
		// a turn of the 7 s position loop.
		ReflectionHelpers.setField(ReflectionHelpers.getField(main, "myBeDimRunnable"), "time", 9);
		await("the dimmed screen", 15000, new Device.Condition() {
			@Override
			public boolean holds() {
				// Compared exactly with 0.01f, the literal value the dimmed brightness is expected
				// to take.
				return main.getWindow().getAttributes().screenBrightness == 0.01f;
			}
		});
		// The location didn't change again, so the position loop that ran during the wait made no
		// further upload.
		assertEquals("no move, no upload", before + 1, server.getPositions().size());
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (10,10) on the root layout counts as activity, and it must
		// restore the brightness saved in preferences, within 0.001.
		main.findViewById(R.id.rootlayout).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(Preferences.getBrightness(main), main.getWindow().getAttributes().screenBrightness, 0.001f);
	}
}
