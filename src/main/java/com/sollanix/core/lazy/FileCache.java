package com.sollanix.core.lazy;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Downloaded images, one file per LazyImage.toFileName(): on external storage under
 * TaxiDriver/Images when it is mounted, else in the app's cache folder.
 */
public class FileCache {
	private File cacheDir;

	public FileCache(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			cacheDir = new File(Environment.getExternalStorageDirectory(), "TaxiDriver/Images");
		else
			cacheDir = new File(context.getCacheDir(), "images");
		if (!cacheDir.exists() && !cacheDir.mkdirs())
			cacheDir = context.getCacheDir();
		Log.d("FileCache", "cacheDir:" + cacheDir);
	}

	public File getFile(LazyImage image) {
		return new File(cacheDir, image.toFileName());
	}

	/**
	 * Deletes the cached files.
	 */
	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files == null)
			return;
		for (File f : files)
			if (f.isFile())
				f.delete();
	}
}
