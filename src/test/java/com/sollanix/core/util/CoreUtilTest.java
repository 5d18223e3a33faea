/*
 * Checks under Robolectric the GPS wait (ends at its time limit without a fix, soon once one
 * arrives), literal string splitting, distance display in feet, and Sunday-based week and day
 * arithmetic across month and year ends.
 */
package com.sollanix.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.sollanix.core.date.KDate;
import com.sollanix.core.date.Kalendar;
import com.sollanix.phonetaxi.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules of the core utilities that the login, the XMPP bodies and the weekly report rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreUtilTest {

	@Test
	public void gpsWaitEndsOnTimeOutWithoutAFixAndAtOnceWithOne() {
		Activity act = Robolectric.setupActivity(Activity.class);
		LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Scanning starts before the waits and stops in finally, so a failed assertion does not
		// leave the scan running into later tests.
		GPSUtil.startScan(act);
		try {
			long start = System.nanoTime();
			GPSUtil.wait(50, 400);
			// No fix exists yet, so the wait runs to its 400 ms limit; 399 allows for the integer
			// division dropping the fraction of a millisecond.
			assertTrue((System.nanoTime() - start) / 1000000 >= 399);

			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(37.775);
			l.setLongitude(-122.4183);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(l);
			start = System.nanoTime();
			// With a fix reported, a wait capped at 20000 ms must return well inside it, and the
			// fix's coordinates are then in Preferences.
			GPSUtil.wait(50, 20000);
			assertTrue((System.nanoTime() - start) / 1000000 < 10000);
			assertEquals(37.775, Preferences.getCurLatitude(act), 1e-9);
			assertEquals(-122.4183, Preferences.getCurLongitude(act), 1e-9);
		} finally {
			GPSUtil.stopScan(act);
		}
	}

	@Test
	public void splitTakesTheSeparatorLiterallyAndKeepsEmptyParts() {
		// The separator is matched as plain text, so '$' needs no escaping, and a trailing empty
		// part is kept, unlike String.split: "1QWERTYU2QWERTYU" gives 1, 2 and "".
		assertArrayEquals(new String[] { "http://h/a.mp3", "Ann" }, CommonUtil.split("http://h/a.mp3!@#$Ann", "!@#$"));
		assertArrayEquals(new String[] { "k", "" }, CommonUtil.split("k=", "="));
		assertArrayEquals(new String[] { "1", "2", "" }, CommonUtil.split("1QWERTYU2QWERTYU", "QWERTYU"));
	}

	@Test
	public void distanceUnderAMileIsShownInFeet() {
		// An input of 100 gives 328, consistent with 100 metres at 0.3048 metres per foot, cut to
		// a whole number.
		assertEquals("328 feet", LocationUtil.getDistenceByUnit(100.0, null));
	}

	@Test
	public void weeksStartOnSundayAndDaysCrossMonthsAndYearsBothWays() {
		// 2024-03-02 is a Saturday, so its week began on Sunday 2024-02-25; a Sunday is its own
		// week start.
		assertEquals("2024-02-25", Kalendar.getFirstDayOfWeek(KDate.toKDate("2024-03-02")).toString());
		assertEquals("2024-03-03", Kalendar.getFirstDayOfWeek(KDate.toKDate("2024-03-03")).toString());
		// 2024 is a leap year, so two days after 28 February passes 29 February to 1 March; seven
		// days before 2 January falls in the previous year.
		assertEquals("2024-03-01", Kalendar.getKDateAfterDays(KDate.toKDate("2024-02-28"), 2).toString());
		assertEquals("2023-12-26", Kalendar.getKDateAfterDays(KDate.toKDate("2024-01-02"), -7).toString());
	}
}
