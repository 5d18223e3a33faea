/*
 * Drives the fare screen opened straight on a trip. The fare, extra fee and booking fee from the
 * intent make the total, the touch buttons step an amount by one cent, each tips press adds ten
 * percent, and submit sends the figures to the test dispatch server. The server stores them on the
 * trip row, or refuses an unknown trip id, and the screen then stays open with an error toast.
 */
package com.sollanix.phonetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.start.Device;
import com.sollanix.stubs.DispatchServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class CalculatefareTest extends AppTest {
	@Test
	public void oneTapIsOneCentTipsAddTenPercentAndSubmitRecordsTheFare() {
		phone(Parameters.version_us, SAN_FRANCISCO);
		DispatchServer.Driver d = server.addDriver("0a:00:00:00:00:10", "Eve Driver", "+15550701", "T701", "2");
		final String trip = server.addTrip(d.accountId, "0", System.currentTimeMillis()).get("rowid");
		final Calculatefare calc = (Calculatefare) device.open(new Intent(device.app, Calculatefare.class)
				.putExtra("fare", 12.5).putExtra("additionalfee", 2).putExtra("bookingfee", 1.0).putExtra("tripid", trip));
		// 12.5 fare + 2 extra fee + 1.0 booking fee = 15.5.
		assertEquals("15.5", text(R.id.tv_caltotalamount_calculatefare));
		// A lone decimal point on the way to a number leaves the amounts as they were.
		type(R.id.et_fare_calculatefare, ".");
		type(R.id.et_additionalfee_calculatefare, ".");
		assertEquals("15.5", text(R.id.tv_caltotalamount_calculatefare));
		type(R.id.et_fare_calculatefare, "12.5");
		type(R.id.et_additionalfee_calculatefare, "2.0");
		tap(R.id.btn_plusfare);
		tap(R.id.btn_subfee);
		// 12.5 + 0.01 and 2.0 - 0.01, each from a single touch on the plus or minus button.
		assertEquals("12.51", text(R.id.et_fare_calculatefare));
		assertEquals("1.99", text(R.id.et_additionalfee_calculatefare));
		click(R.id.btn_caltips_calculatefare);
		click(R.id.btn_caltips_calculatefare);
		assertEquals("20", text(R.id.tv_caltips_calculatefare));
		// The tip applies to the whole: 12.51 + 1.99 + 1.0 = 15.5, and 15.5 x 1.2 = 18.6.
		assertEquals("18.6", text(R.id.tv_caltotalamount_calculatefare));

		click(R.id.btn_submit_calculatefare);
		// The screen ends itself once the server takes the fare, so its destruction marks the call
		// as done.
		await("insert_trip_fare", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				return calc.isDestroyed();
			}
		});
		Map<String, String> t = null;
		for (Map<String, String> m : server.getTrips())
			if (m.get("rowid").equals(trip))
				t = m;
		// The server row holds each value as the same string the screen showed.
		assertEquals("12.51", t.get("fare"));
		assertEquals("1.99", t.get("additionalfee"));
		assertEquals("1.0", t.get("bookingfee"));
		assertEquals("20", t.get("tippercentage"));
		assertEquals("18.6", t.get("totalfare"));
	}

	@Test
	public void aFareTheServerRefusesKeepsTheScreenAndSaysSo() {
		phone(Parameters.version_us, SAN_FRANCISCO);
		Calculatefare calc = (Calculatefare) device.open(new Intent(device.app, Calculatefare.class)
				.putExtra("fare", 12.5).putExtra("tripid", "no such trip"));
		click(R.id.btn_submit_calculatefare);
		await("the refusal", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals(calc.getString(R.string.errorcommunicate), ShadowToast.getTextOfLatestToast());
		// A refusal leaves the screen open rather than finishing it.
		assertFalse(calc.isFinishing());
	}

	/** A finger's tap: down, then up. */
	private void tap(int id) {
		View b = device.top().findViewById(id);
		// Down at event time 0 and up at 80 ms, a short press; the step lets the screen handle
		// both events.
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 1, 1, 0));
		device.step();
	}

	/**
	 * Sets the text only; unlike tap and click, it does not step the device.
	 */
	private void type(int id, String s) {
		((TextView) device.top().findViewById(id)).setText(s);
	}

	private String text(int id) {
		return ((TextView) device.top().findViewById(id)).getText().toString();
	}
}
