/*
 * Checks the Macao main screen's settings menu with stub services for the server, a Bluetooth
 * meter and a translation peer. menu taps the settings button and fetches the open options panel
 * from the window by reflection. It then fires the item whose title matches and waits for the
 * dialog with the expected title. remoteIp uses it to set the peer's address. The tests check
 * saved preferences, report rows, window brightness, the translation button and played audio. One
 * test checks how DialogUtil reports a button press.
 */
package com.sollanix.phonetaxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.util.DialogUtil;
import com.sollanix.phonetaxi.wrapper.CustomDialog;
import com.sollanix.start.Device;
import com.sollanix.stubs.BtMeter;
import com.sollanix.stubs.DispatchServer;
import com.sollanix.stubs.TranslationPeer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The Macao main screen's settings menu, and the translation peer it points at. */
public class MainMenuTest extends AppTest {
	/** Taps the settings button, then the item with this title in the options menu it opens. */
	private AlertDialog menu(MainActivity main, int item, int dialogTitle) {
		click(R.id.driver_setting);
		// Reads the options panel's state by reflection. The false argument fetches the existing
		// panel without creating one.
		Object panel = ReflectionHelpers.callInstanceMethod(main.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		Menu menu = ReflectionHelpers.getField(panel, "menu");
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(main.getString(item)))
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
		return awaitDialog(dialogTitle, 15000);
	}

	/** Enters the address in the remote IP dialog and presses Yes; returns the dialog. */
	private AlertDialog remoteIp(MainActivity main, String ip) {
		AlertDialog d = menu(main, R.string.remote_ip_address, R.string.set_remote_ip_address);
		((EditText) d.findViewById(R.id.remote_ip)).setText(ip);
		press(d, 0);
		return d;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void menuPairsTheMeterShowsTheReportsAndSavesBrightnessAndRemoteIp() throws Exception {
		final MainActivity main = macaoMain();
		final BtMeter meter = new BtMeter("linvor", "00:11:22:33:44:55").install();
		try {
			AlertDialog pick = menu(main, R.string.pairing, R.string.select_bt);
			// The meter the driver picks replaces one paired before, now out of range.
			Preferences.saveBTAddress(main, "00:11:22:33:44:00");
			press(pick, 0);
			await("the meter connected", 10000, new Device.Condition() {
				@Override
				public boolean holds() {
					return meter.getConnections() == 1 && meter.getAddress().equals(Preferences.getBTAddress(main));
				}
			});
			// A pick while the reconnect thread is connecting (it holds the helper) does not hold
			// up the screen.
			pick = menu(main, R.string.pairing, R.string.select_bt);
			final Object helper = ReflectionHelpers.getField(main, "btSerialHelper");
			pressWhileTheHelperConnects(helper, pick);
		} finally {
			meter.stop();
		}

		// A trip a minute ago gives one row in the daily report.
		server.addTrip("1001", "12.50", System.currentTimeMillis() - 60000);
		AlertDialog daily = menu(main, R.string.driver_daily_report, R.string.driver_daily_report_title);
		ListView rows = (ListView) daily.findViewById(R.id.daily_report_list);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("12.50", text(rows.getAdapter().getView(0, null, rows), R.id.Tservicefee));
		press(daily, 0);

		// Last week starts on the Monday after last week's Sunday; a trip on its Wednesday.
		Calendar week = Calendar.getInstance();
		// Moves back SUNDAY − day + 1 − 7 days, which is −5 − day. On a Wednesday (day 4) that is
		// −9 days, the Monday a week before this week's. On a Sunday (day 1) it is −6 days, the
		// Monday before it.
		week.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - week.get(Calendar.DAY_OF_WEEK) + 1 - 7);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String monday = day.format(week.getTime());
		week.add(Calendar.DAY_OF_MONTH, 2);
		server.addTrip("1001", "20.00", week.getTimeInMillis());
		// Wednesday minus 9 days is the Monday of the week before last, the week at spinner
		// position 2.
		week.add(Calendar.DAY_OF_MONTH, -9);
		AlertDialog pick = menu(main, R.string.menu_weekly_report, R.string.weekly_report);
		Spinner weeks = (Spinner) pick.findViewById(R.id.weekdate);
		// The spinner lists 12 weeks. Position 1 is last week, and later positions show their
		// Monday's date as MM-dd, cut from the yyyy-MM-dd text.
		assertEquals(12, weeks.getCount());
		assertEquals(main.getString(R.string.last_week), weeks.getItemAtPosition(1));
		assertEquals(main.getString(R.string.week) + " " + day.format(week.getTime()).substring(5), weeks.getItemAtPosition(2));
		weeks.setSelection(1);
		press(pick, 0);
		AlertDialog weekly = awaitDialog(R.string.weekly_report, 15000);
		rows = (ListView) weekly.findViewById(R.id.daily_report_list);
		// The week has seven rows from Monday. The trip falls on row 2 (Wednesday) and the next
		// day shows 0.00.
		assertEquals(7, rows.getAdapter().getCount());
		assertEquals(monday, text(rows.getAdapter().getView(0, null, rows), R.id.date));
		assertEquals("20.00", text(rows.getAdapter().getView(2, null, rows), R.id.total));
		assertEquals("0.00", text(rows.getAdapter().getView(3, null, rows), R.id.total));
		press(weekly, DialogInterface.BUTTON_NEGATIVE);

		AlertDialog bright = menu(main, R.string.bright_dim, R.string.bright_dim);
		SeekBar bar = (SeekBar) bright.findViewById(R.id.sbbrightness);
		// The saved brightness starts at progress 4. Moving the bar changes the window at once,
		// and the press saves the same value.
		assertEquals(4, bar.getProgress());
		bar.setProgress(7);
		assertEquals(0.8f, main.getWindow().getAttributes().screenBrightness, 0.001f);
		press(bright, 0);
		assertEquals(0.8f, Preferences.getBrightness(main), 0.001f);

		assertFalse(remoteIp(main, "127.0.0.1").isShowing());
		assertEquals("127.0.0.1", Preferences.getRemoteIP(main));
		// The translation button shows once a remote IP is set.
		assertEquals(View.VISIBLE, main.findViewById(R.id.driver_call_translation).getVisibility());
	}

	@Test
	public void anInvalidRemoteIpIsWarnedAndNotSavedAnEmptyOneClearsIt() throws Exception {
		MainActivity main = macaoMain();
		// The cases are a missing last part, a part over 255 and a non-digit. Each is warned with
		// a toast, the dialog stays open, and cancelling leaves the setting empty.
		for (String bad : new String[] { "192.168.1.", "192.168.1.256", "10.0.0.x" }) {
			AlertDialog d = remoteIp(main, bad);
			assertEquals(bad, main.getString(R.string.remote_ip_address_is_not_valid), ShadowToast.getTextOfLatestToast());
			assertTrue("stays open", d.isShowing());
			d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			assertEquals("", Preferences.getRemoteIP(main));
		}
		remoteIp(main, "10.0.0.7");
		// An empty address is accepted and clears the setting, which hides the translation button.
		assertFalse(remoteIp(main, "").isShowing());
		assertEquals("", Preferences.getRemoteIP(main));
		assertEquals(View.GONE, main.findViewById(R.id.driver_call_translation).getVisibility());
	}

	/**
	 * A dialog reports the driver's one choice: Yes is not followed by no, No not by cancel, and
	 * Close on an invalid token opens the login screen once.
	 */
	@Test
	public void aDialogReportsOneChoice() throws Exception {
		phone(Parameters.version_macao, MACAO);
		Activity screen = device.open(new Intent(device.app, Calculatefare.class));
		final List<String> said = new ArrayList<String>();
		DialogUtil.showYesNoDialog(screen, R.string.invalid_token, new CustomDialog.DialogOperation() {
			public void yes() { said.add("yes"); }
			public void no() { said.add("no"); }
		});
		// Button 0 of the yes/no dialog records only "yes".
		press((AlertDialog) ShadowDialog.getLatestDialog(), 0);
		DialogUtil.showYesNoCancelDialog(screen, R.string.invalid_token, new CustomDialog.YesNoCancelOperation() {
			public void yes() { said.add("yes"); }
			public void no() { said.add("no"); }
			public void cancel() { said.add("cancel"); }
		});
		// The neutral button of the yes/no/cancel dialog records only "no", so the list is exactly
		// [yes, no].
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("[yes, no]", said.toString());
		DialogUtil.showOtherError("INVALID_TOKEN", screen);
		press((AlertDialog) ShadowDialog.getLatestDialog(), 0);
		device.runUntil(1000, null);
		// Counts the login screens opened within a second of closing the INVALID_TOKEN error.
		// Exactly one must open.
		int logins = 0;
		for (Activity a : device.opened)
			if (a instanceof LoginActivity)
				logins++;
		assertEquals(1, logins);
	}

	@Test
	public void translationOpensThePeerAndTheAudioItAnnouncesPlaysInTheReplayDialog() throws Exception {
		final TranslationPeer peer = new TranslationPeer().start();
		try {
			final MainActivity main = macaoMain();
			// Audio is taken only from the peer at the address the driver set.
			remoteIp(main, "10.0.0.7");
			peer.announce("http://127.0.0.1:8080/xmppfiles/tr0.mp3", "Someone Else");
			device.runUntil(2000, null);
			assertEquals("", Preferences.getAudio_File_Path(main));
			remoteIp(main, "127.0.0.1");
			// Pressing the translation button sends OPEN_TRANSLATION to the peer.
			click(R.id.driver_call_translation);
			await("OPEN_TRANSLATION at the peer", 10000, new Device.Condition() {
				@Override
				public boolean holds() {
					return peer.getReceived().contains("OPEN_TRANSLATION");
				}
			});
			// One second of silent MP3, served under the name the announcement gives.
			byte[] audio = DispatchServer.silentMp3(1.0);
			server.putFile("tr1.mp3", audio);
			peer.announce("http://127.0.0.1:8080/xmppfiles/tr1.mp3", "Ann Peer");
			AlertDialog replay = awaitDialog(R.string.omft, 10000);
			assertEquals("Ann Peer", text(replay.getWindow().getDecorView(), R.id.pa_name_cht));
			final String file = Preferences.getAudio_File_Path(main);
			// The saved file holds the served bytes exactly, and it plays when the replay dialog
			// opens.
			assertArrayEquals(audio, Files.readAllBytes(new File(file).toPath()));
			await("the audio played", 5000, new Device.Condition() {
				@Override
				public boolean holds() {
					return device.played.contains(file);
				}
			});
			// The first button replays the audio and keeps the dialog open. The negative button
			// closes it and deletes the file.
			press(replay, 0);
			assertTrue(replay.isShowing());
			await("the audio played again", 5000, new Device.Condition() {
				@Override
				public boolean holds() {
					return Collections.frequency(device.played, file) == 2;
				}
			});
			press(replay, DialogInterface.BUTTON_NEGATIVE);
			assertFalse(replay.isShowing());
			assertFalse("the audio is deleted", new File(file).exists());
		} finally {
			peer.stop();
		}
	}
}
