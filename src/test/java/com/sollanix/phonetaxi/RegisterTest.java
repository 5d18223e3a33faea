/*
 * Covers the registration form that a US launch opens for a WiFi MAC the server doesn't know, and
 * the editing of an existing account in the same form. openRegistration sets the MAC, the company
 * id and an optional stored uid, installs MediaStoreProvider as the media store and waits for the
 * form. The register field then holds the open RegisterActivity, which type, click, choose and the
 * picture helpers act on. pickFromAlbum hands back a provider content Uri, and pickFromCamera
 * writes a JPEG where the app's capture intent asked; both wait for the cropped preview. The tests
 * then check the driver record, the uploads and the running services.
 */
package com.sollanix.phonetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.service.CheckApprovedService;
import com.sollanix.start.Device;
import com.sollanix.stubs.DispatchServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Registration from the US login's unknown-account route, and the account's modification. */
public class RegisterTest extends AppTest {
	/**
	 * Set by openRegistration; every helper below reads its views from it, so they all need that
	 * call first.
	 */
	private RegisterActivity register;

	@Test
	public void registersANewDriverWithAlbumPhotoAndCameraWorkingId() throws Exception {
		// The car type that spinner position 1 is expected to select; the registered driver must
		// end with carTypeId "22".
		server.addCarType("2", "22", "Two-area taxi", "Y");
		String mac = openRegistration("0a:00:00:00:00:01");
		// the terms box gates Next; a required field left empty is warned about
		((CheckBox) register.findViewById(R.id.checkgoon)).performClick();
		type(R.id.driver_email, "ann@example.com");
		click(R.id.next_button);
		// With the terms ticked and only the email filled in, Next must show the empty-fields
		// warning.
		assertEquals(register.getString(R.string.empty_alltaost), shownWarning());

		// a car type with a two-area licence asks for the second taxi number
		((Spinner) register.findViewById(R.id.spinner_car_type)).setSelection(1);
		await("the two-area question", 5000, new Device.Condition() {
			@Override
			public boolean holds() {
				return register.getString(R.string.two_license_warning).equals(shownWarning());
			}
		});
		// Item 0 answers the two-area question, which makes the second taxi number field visible.
		press(ShadowAlertDialog.getLatestAlertDialog(), 0);
		assertEquals(View.VISIBLE, register.findViewById(R.id.secondary_driver_taxi_number).getVisibility());

		// The upload count before the pictures, so the end can check that exactly two were added.
		int uploads = server.getUploads().size();
		pickFromAlbum(R.id.upload_photo, R.id.imgView);
		pickFromCamera(R.id.upload_workingid, R.id.iv_workingid);
		type(R.id.driver_name, "Ann Driver");
		// Typed in lower case with a trailing space; the assertions below expect "T301" at the
		// server.
		type(R.id.driver_taxi_number, "t301 ");
		type(R.id.secondary_driver_taxi_number, "T302");
		// Seven local digits, stored at the server as "+15550301".
		type(R.id.mobile_edit, "5550301");
		click(R.id.next_button);
		awaitOpened(LoginUSActivity.class, register, 20000);

		DispatchServer.Driver d = server.getDriver(mac);
		assertEquals("Ann Driver", d.name);
		assertEquals("T301", d.taxiNumber);
		assertEquals("T302", d.secondTaxiNumber);
		assertEquals("22", d.carTypeId);
		assertEquals("+15550301", d.phone);
		assertFalse(d.approved);
		assertEquals(uploads + 2, server.getUploads().size());
		for (String url : new String[] { d.fileUrl, d.workingIdUrl }) {
			// The file name is the text after the URL's last '/'.
			byte[] jpeg = server.getFile(url.substring(url.lastIndexOf('/') + 1));
			Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			// Both pictures, the 800x600 album photo and the 1200x1600 camera shot, come back as
			// 300x300, which shows they were cropped and scaled.
			assertEquals(300, b.getWidth());
			assertEquals(300, b.getHeight());
		}
		// CheckApprovedService must be running after the registration, while the driver is still
		// unapproved.
		assertNotNull(device.service(CheckApprovedService.class));
	}

	@Test
	public void aMissingWorkingIdOrAFailedUploadRegistersNothing() throws Exception {
		String mac = openRegistration("0a:00:00:00:00:02");
		((CheckBox) register.findViewById(R.id.checkgoon)).performClick();
		type(R.id.driver_email, "bob@example.com");
		type(R.id.driver_name, "Bob Driver");
		type(R.id.driver_taxi_number, "T401");
		type(R.id.mobile_edit, "5550401");
		click(R.id.next_button);
		// Everything except the working id is filled in, so Next shows the pulwid warning.
		assertEquals(register.getString(R.string.pulwid), shownWarning());

		pickFromCamera(R.id.upload_workingid, R.id.iv_workingid);
		int uploads = server.getUploads().size();
		// A limit of 100 at the server makes the upload fail. It is put back to 10 << 20
		// (10,485,760) in finally, so a failing await can't leave later tests with the small
		// limit.
		server.uploadLimit = 100;
		try {
			click(R.id.next_button);
			await("the upload and regist_US", 20000, new Device.Condition() {
				@Override
				public boolean holds() {
					// Next is enabled again once the failed attempt is over.
					return register.findViewById(R.id.next_button).isEnabled();
				}
			});
		} finally {
			server.uploadLimit = 10 << 20;
		}
		assertEquals(register.getString(R.string.errorcommunicate), ShadowToast.getTextOfLatestToast());
		// Nothing is registered, no upload is kept, the form stays on top and no approval watcher
		// runs.
		assertNull(server.getDriver(mac));
		assertEquals(uploads, server.getUploads().size());
		assertTrue(register == device.top());
		assertNull(device.service(CheckApprovedService.class));
		// the working id is still there to upload: the next try registers
		click(R.id.next_button);
		awaitOpened(LoginUSActivity.class, register, 20000);
		// A workingIdUrl containing "/xmppfiles/up" shows that the retry uploaded the working id
		// kept from the failed try.
		assertTrue(server.getDriver(mac).workingIdUrl.contains("/xmppfiles/up"));
	}

	@Test
	public void modifiesTheStoredAccount() throws Exception {
		DispatchServer.Driver d = server.addDriver("0a:00:00:00:00:99", "Cy Driver", "+15550501", "T501", "2");
		// The account already has a 300x300 working id stored on the server.
		d.workingIdUrl = server.putFile("wid501.jpg", jpeg(File.createTempFile("wid", ".jpg"), 300, 300));
		// a previous login on another phone stored the account's uid here
		openRegistration("0a:00:00:00:00:03", d.uid);
		// Edit mode shows Cancel and fills the form: the phone number without its "+1" prefix, and
		// the working id image loaded.
		assertEquals(View.VISIBLE, register.findViewById(R.id.cancel_button).getVisibility());
		assertEquals("5550501", ((EditText) register.findViewById(R.id.mobile_edit)).getText().toString());
		assertNotNull(((ImageView) register.findViewById(R.id.iv_workingid)).getDrawable());
		// another driver's number is refused; the retry keeps the working id the first try uploaded
		server.addDriver("0a:00:00:00:00:98", "Di Driver", "+15550598", "T502", "2");
		// "5550598" collides with Di Driver's "+15550598", so this try is refused.
		type(R.id.mobile_edit, "5550598");
		click(R.id.next_button);
		await("the refusal", 20000, new Device.Condition() {
			@Override
			public boolean holds() {
				return register.findViewById(R.id.next_button).isEnabled();
			}
		});
		type(R.id.mobile_edit, "5550599");
		click(R.id.next_button);
		await("update_driver_account_info", 20000, new Device.Condition() {
			@Override
			public boolean holds() {
				// The form closes itself once the update succeeds.
				return register.isDestroyed();
			}
		});
		// d is the server's own record object, so the assertions see the update directly.
		assertEquals("+15550599", d.phone);
		assertTrue(d.workingIdUrl.contains("/xmppfiles/up"));
	}

	/** Launches the phone with this WiFi MAC (its account id), unknown to the server: registration opens. */
	private String openRegistration(String mac, String... uid) {
		// uid is varargs so that callers may leave it out; only its first element is used.
		phone(Parameters.version_us, SAN_FRANCISCO);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress(mac);
		// The shadow's connection info carries the MAC, which the app reads as the account id.
		shadowOf((WifiManager) device.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		Preferences.setRegistCompid(device.app, 2);
		if (uid.length > 0)
			Preferences.setUserId(device.app, uid[0]);
		// Registered before launch, so that the app's media queries and scanFile reach
		// MediaStoreProvider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		device.launch();
		register = awaitScreen(RegisterActivity.class, 30000);
		// Waits for next_button, since the activity can be on top before its layout is in place.
		await("the form", 20000, new Device.Condition() {
			@Override
			public boolean holds() {
				return register.findViewById(R.id.next_button) != null;
			}
		});
		return mac;
	}

	/** The gallery: the driver picks a photo, which the app crops. */
	private void pickFromAlbum(int button, int view) throws Exception {
		// An 800x600 JPEG in the cache directory becomes a content Uri through scanFile on the
		// provider, and it is returned as the data of the pick result.
		File photo = new File(register.getCacheDir(), "gallery.jpg");
		jpeg(photo, 800, 600);
		// Item 0 of the source dialog is the album and item 1 is the camera.
		ShadowActivity.IntentForResult pick = choose(button, 0);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(register).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(MediaStore.scanFile(register.getContentResolver(), photo)));
		awaitVisible(view);
	}

	/** The camera: it writes its picture where the app asked, which the app crops. */
	private void pickFromCamera(int button, int view) throws Exception {
		ShadowActivity.IntentForResult shot = choose(button, 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The app chooses the output Uri; the camera's 1200x1600 JPEG is written into it through
		// the content resolver.
		Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File taken = File.createTempFile("camera", ".jpg");
		OutputStream o = register.getContentResolver().openOutputStream(out);
		o.write(jpeg(taken, 1200, 1600));
		o.close();
		// The capture returns a null data Intent, so the app must read the picture from the Uri it
		// supplied.
		shadowOf(register).receiveResult(shot.intent, Activity.RESULT_OK, null);
		awaitVisible(view);
	}

	/** The phone's media store: its pictures are files, each named by a content Uri. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * A picture's index in this list is the id in its Uri; entries are never removed, so ids
		 * stay valid.
		 */
		private final List<File> pictures = new ArrayList<File>();

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// scan_file: a file (e.g. the camera's output the app named) joins the store
			pictures.add(new File(path));
			Bundle out = new Bundle();
			// The id is size() - 1, the new file's index, so the first scan gives id 0, the second
			// id 1.
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures.size() - 1));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row whose DATA column holds the file path, for callers that turn a Uri into a
			// path.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { file(uri).getPath() });
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the real file with the mode string converted to flags, so a writer's bytes
			// land in that file.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		private File file(Uri uri) {
			// An id past the end of the list throws IndexOutOfBoundsException.
			return pictures.get((int) ContentUris.parseId(uri));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri reports "image/jpeg".
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Insert, delete and update do nothing: insert returns null and the other two report 0
			// rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Clicks the button, then the given item of the latest dialog, and returns the next activity
	 * the app started for a result.
	 */
	private ShadowActivity.IntentForResult choose(int button, int item) {
		click(button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(register).getNextStartedActivityForResult();
	}

	/**
	 * Waits up to 10 s for the preview view to become VISIBLE after the crop.
	 */
	private void awaitVisible(final int view) {
		await("the cropped picture", 10000, new Device.Condition() {
			@Override
			public boolean holds() {
				return register.findViewById(view).getVisibility() == View.VISIBLE;
			}
		});
	}

	private void type(int id, String text) {
		((EditText) register.findViewById(id)).setText(text);
	}

	/** The message of the warning dialog on screen, or null. */
	private static String shownWarning() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when there is no dialog or it is hidden; otherwise the message as text, where
		// String.valueOf turns a null message into "null".
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/**
	 * Writes a solid blue w by h JPEG at quality 90 to f and returns the file's bytes, which serve
	 * both as upload content and as camera output.
	 */
	private static byte[] jpeg(File f, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return java.nio.file.Files.readAllBytes(f.toPath());
	}
}
