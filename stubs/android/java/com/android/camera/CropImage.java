/*
 * Stand-in for the crop screen of the android-cropimage library (com.android.camera.CropImage),
 * which no reachable registry serves; CropImageIntentBuilder's intent opens it. It has no UI:
 * it loads the source image (the intent's data), takes the centred part of it with the output's
 * aspect, scales that to outputX x outputY, writes it as JPEG to the EXTRA_OUTPUT Uri and
 * finishes with RESULT_OK (RESULT_CANCELED if anything fails).
 */
package com.android.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {
	private static final String TAG = "CropImage";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int outX = getIntent().getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_X, 0);
		int outY = getIntent().getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_Y, 0);
		Uri source = getIntent().getData();
		Uri output = (Uri) getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		int result = RESULT_CANCELED;
		try {
			if (source != null && output != null && outX > 0 && outY > 0) {
				crop(source, output, outX, outY);
				result = RESULT_OK;
			}
		} catch (Exception e) {
			Log.e(TAG, "crop failed", e);
		}
		setResult(result);
		finish();
	}

	private void crop(Uri source, Uri output, int outX, int outY) throws IOException {
		// Reads the size first, so a large photo is decoded subsampled, never below the output size.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decode(source, opts);
		Rect whole = centred(opts.outWidth, opts.outHeight, outX, outY);
		int sample = 1;
		while (whole.width() / (sample * 2) >= outX && whole.height() / (sample * 2) >= outY) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap src = decode(source, opts);
		if (src == null) {
			throw new IOException("cannot decode " + source);
		}
		Bitmap dst = Bitmap.createBitmap(outX, outY, Bitmap.Config.ARGB_8888);
		new Canvas(dst).drawBitmap(src, centred(src.getWidth(), src.getHeight(), outX, outY),
				new Rect(0, 0, outX, outY), new Paint(Paint.FILTER_BITMAP_FLAG));
		src.recycle();
		OutputStream out = getContentResolver().openOutputStream(output);
		try {
			if (!dst.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
				throw new IOException("cannot write " + output);
			}
		} finally {
			out.close();
			dst.recycle();
		}
	}

	private Bitmap decode(Uri source, BitmapFactory.Options opts) throws IOException {
		InputStream in = getContentResolver().openInputStream(source);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}

	/** The largest rectangle of a w x h image centred in it with the aspect outX : outY. */
	private static Rect centred(int w, int h, int outX, int outY) {
		int cw = w;
		int ch = h;
		if ((long) w * outY > (long) h * outX) {
			cw = (int) ((long) h * outX / outY);
		} else {
			ch = (int) ((long) w * outY / outX);
		}
		int left = (w - cw) / 2;
		int top = (h - ch) / 2;
		return new Rect(left, top, left + cw, top + ch);
	}
}
