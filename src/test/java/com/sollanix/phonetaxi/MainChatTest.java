/*
 * Checks the voice chat between the Macao main screen and the operator, using the stub server and
 * its XMPP dispatcher. received scans the dispatcher's log for a body holding a given text. It
 * counts only messages sent since this test object was made, so messages from earlier tests never
 * match. awaitReceived polls it. Each test starts from macaoMain, then records with the
 * call-centre button and sends, or has the operator send. It checks uploads, the chat JSON, stored
 * chats and the order of played sounds.
 */
package com.sollanix.phonetaxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.sollanix.phonetaxi.bean.ChatEntity;
import com.sollanix.phonetaxi.dao.ChatDAO;
import com.sollanix.start.Device;
import com.sollanix.stubs.XmppDispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Voice chat on the Macao main screen: recording and sending to the operator, and playing theirs. */
public class MainChatTest extends AppTest {
	/**
	 * Messages stamped at or after this time belong to this test.
	 */
	private final long started = System.currentTimeMillis();

	/** The first message the operator or the customer got in this test whose body holds the text. */
	private XmppDispatcher.Received received(String text) {
		for (XmppDispatcher.Received r : server.xmpp().getReceived())
			if (r.body.contains(text) && r.time >= started)
				return r;
		return null;
	}

	private void awaitReceived(final String text) {
		await("a message with " + text, 15000, new Device.Condition() {
			@Override
			public boolean holds() {
				return received(text) != null;
			}
		});
	}

	@Test
	public void recordingGoesUpAndToTheOperatorAndATooShortOneOnlyToasts() throws Exception {
		MainActivity main = macaoMain();
		click(R.id.callcenter_calling_btn_id);
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_record).getVisibility());
		// The recording's path is read by reflection, so the test can later check that sending
		// deletes the file.
		String recording = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(main, "mChatMedia"), "getOUTPUT_FILE");
		// Records for 1.5 s before sending.
		device.runUntil(1500, null);
		click(R.id.send);
		awaitReceived("audio_file_url");
		JSONObject chat = new JSONObject(received("audio_file_url").body);
		// The resource part after '/' is stripped, leaving the operator's bare JID.
		assertEquals(server.xmpp().operatorJid(), received("audio_file_url").to.replaceAll("/.*", ""));
		assertEquals("call_center", chat.getString("receiver_role"));
		assertEquals("driver", chat.getString("sender_role"));
		assertEquals(server.getDriver("1001").uid, chat.getString("sender_id"));
		List<String> uploads = server.getUploads();
		assertEquals(1, uploads.size());
		assertEquals(server.fileUrl(uploads.get(0)), chat.getString("audio_file_url"));
		byte[] amr = server.getFile(uploads.get(0));
		// The upload begins with the 6-byte AMR header. The length check below asks for sound
		// beyond it.
		assertEquals("#!AMR\n", new String(amr, 0, 6, "US-ASCII"));
		assertTrue("1.5 s of sound", amr.length > 6 + 60 * 32);
		assertTrue(Double.parseDouble(chat.getString("audio_duration")) >= 1.0);
		assertFalse("the recording is deleted once sent", new File(recording).exists());

		// Sending right after starting gives a recording too short to send, so only the
		// driver_send_status toast appears and no upload is added.
		click(R.id.callcenter_calling_btn_id);
		click(R.id.send);
		assertEquals(main.getString(R.string.driver_send_status), ShadowToast.getTextOfLatestToast());
		device.runUntil(1000, null);
		assertEquals(1, server.getUploads().size());
	}

	@Test
	public void aRecordingTheUploadRefusesAfterTheCountdownOnlyShowsTheError() throws Exception {
		final MainActivity main = macaoMain();
		int uploads = server.getUploads().size();
		// Any upload over 100 bytes is refused.
		server.uploadLimit = 100;
		try {
			click(R.id.callcenter_calling_btn_id);
			// The countdown counts real seconds from 10: skip to its end.
			ReflectionHelpers.setField(ReflectionHelpers.getField(main, "mr"), "time", 2);
			final View record = main.findViewById(R.id.ll_record);
			await("the countdown's end", 10000, new Device.Condition() {
				@Override
				public boolean holds() {
					// At the countdown's end the recording panel closes and the refused upload
					// shows errorcommunicate.
					return record.getVisibility() == View.GONE
							&& main.getString(R.string.errorcommunicate).equals(ShadowToast.getTextOfLatestToast());
				}
			});
		} finally {
			// Restores the limit to 10 << 20 bytes, that is 10,485,760, for later tests.
			server.uploadLimit = 10 << 20;
		}
		// A refused upload adds no file and sends no chat.
		assertEquals(uploads, server.getUploads().size());
		assertNull(received("audio_file_url"));
	}

	@Test
	public void operatorChatIsStoredPlayedAfterTheBeepWithTheButtonBlinkingAndMarkedRead() throws Exception {
		final MainActivity main = macaoMain();
		final String uid = server.getDriver("1001").uid;
		// Sends a 2-second operator chat to driver 1001 and returns the URL of its audio.
		String url = server.xmpp().sendChat("1001", false, 2.0);
		final View button = main.findViewById(R.id.callcenter_calling_btn_id);
		await("the blinking call-centre button", 15000, new Device.Condition() {
			@Override
			public boolean holds() {
				// While unread, the call-centre button blinks, which shows as a ColorDrawable
				// background.
				return button.getBackground() instanceof ColorDrawable;
			}
		});
		List<ChatEntity> chats = new ChatDAO(main).getChats(uid);
		assertEquals(1, chats.size());
		ChatEntity chat = chats.get(0);
		assertEquals("call_center", chat.getMsgFlag());
		// The stored file matches the server's file, found by the URL's last path segment.
		assertArrayEquals(server.getFile(url.substring(url.lastIndexOf('/') + 1)), Files.readAllBytes(new File(chat.getFilePath()).toPath()));
		await("the chat marked read", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				return new ChatDAO(main).getNotHasReadChats(uid, 2).isEmpty();
			}
		});
		// The beep must play before the chat's own file.
		String beep = "android.resource://" + main.getPackageName() + "/" + R.raw.beep;
		assertTrue(device.played.toString(), device.played.indexOf(beep) >= 0
				&& device.played.indexOf(beep) < device.played.indexOf(chat.getFilePath()));
		// The app then sends a message holding otherVersionNumber.
		awaitReceived("otherVersionNumber");
	}
}
