package com.sollanix.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {

	/**
	 * Null for null or empty bytes, or bytes that do not decode.
	 */
	public static Bitmap byteToBitmap(byte[] bytes) {
		if (bytes == null || bytes.length == 0)
			return null;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * PNG bytes of the bitmap; null for null.
	 */
	public static byte[] bitmap2Bytes(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Downloads and decodes the image at url; null on any failure.
	 */
	public static Bitmap returnBitMap(String url) {
		if (url == null)
			return null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoInput(true);
			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Null when the file is missing or does not decode.
	 */
	public static Bitmap file2Bitmap(File file) {
		if (file == null || !file.exists())
			return null;
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Copies the stream into the file, replacing it, and closes both.
	 */
	public static void inputStream2File(InputStream is, File file) throws IOException {
		OutputStream os = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) != -1)
				os.write(buffer, 0, count);
		} finally {
			os.close();
			is.close();
		}
	}
}
