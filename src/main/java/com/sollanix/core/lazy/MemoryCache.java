package com.sollanix.core.lazy;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by file name, held softly so that the system can take them back when memory runs low.
 */
public class MemoryCache {
	private Map<String, SoftReference<Bitmap>> cache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	/**
	 * Null when absent or already collected.
	 */
	public Bitmap get(String id) {
		SoftReference<Bitmap> ref = cache.get(id);
		return ref == null ? null : ref.get();
	}

	/**
	 * A null bitmap removes the entry.
	 */
	public void put(String id, Bitmap bitmap) {
		if (bitmap == null)
			cache.remove(id);
		else
			cache.put(id, new SoftReference<Bitmap>(bitmap));
	}

	public void clear() {
		cache.clear();
	}
}
