/*
 * Stand-in for the android-cropimage library's CropImageIntentBuilder
 * (com.android.camera.CropImageIntentBuilder), which no reachable registry serves. Written from
 * this app's caller (RegisterActivity): builds the intent that opens CropImage, the stand-in
 * crop screen next to it, for a source image, an output size and an output Uri.
 */
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder {
	static final String EXTRA_OUTPUT_X = "outputX";
	static final String EXTRA_OUTPUT_Y = "outputY";
	private final int mOutputX;
	private final int mOutputY;
	private final Uri mSaveUri;
	private Uri mSourceImage;

	public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
		mOutputX = outputX;
		mOutputY = outputY;
		mSaveUri = saveUri;
	}

	public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
		mSourceImage = sourceImage;
		return this;
	}

	public Intent getIntent(Context context) {
		Intent intent = new Intent(context, CropImage.class);
		intent.setData(mSourceImage);
		intent.putExtra(EXTRA_OUTPUT_X, mOutputX);
		intent.putExtra(EXTRA_OUTPUT_Y, mOutputY);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mSaveUri);
		return intent;
	}
}
