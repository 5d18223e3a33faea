package com.sollanix.core.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.sollanix.phonetaxi.preferences.Preferences;

/**
 * Keeps the latest position in Preferences (getCurLatitude/getCurLongitude) while a scan runs.
 * Fixes are delivered on a thread of their own, so wait may be called on the UI thread too.
 * A GPS fix is preferred; a network fix is taken only when no GPS fix came in the last 30 s.
 */
public class GPSUtil {
	private static final String TAG = "GPSUtil";
	private static final long MIN_TIME = 1000;
	private static final float MIN_DISTANCE = 0;
	private static final long GPS_PREFERRED_MS = 30 * 1000;

	private static LocationManager locationManager;
	private static HandlerThread thread;
	private static Activity activity;
	private static volatile boolean hasFix = false;
	private static volatile boolean hasGpsFix = false;
	private static volatile long lastGpsFix;

	private static final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			boolean gps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
			long now = System.nanoTime() / 1000000;
			if (!gps && hasGpsFix && now - lastGpsFix < GPS_PREFERRED_MS)
				return;
			if (gps) {
				lastGpsFix = now;
				hasGpsFix = true;
			}
			Activity a = activity;
			if (a == null)
				return;
			Preferences.storeCurrentLatLng(a, location.getLatitude(), location.getLongitude());
			hasFix = true;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Starts listening to the GPS and network providers. Calling it again while a scan runs only
	 * keeps the scan going (the fix got so far still counts for wait).
	 */
	public static synchronized void startScan(Activity act) {
		activity = act;
		if (locationManager != null)
			return;
		hasFix = false;
		hasGpsFix = false;
		thread = new HandlerThread(TAG);
		thread.start();
		locationManager = (LocationManager) act.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		request(LocationManager.GPS_PROVIDER);
		request(LocationManager.NETWORK_PROVIDER);
	}

	private static void request(String provider) {
		try {
			locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, listener,
					thread.getLooper());
		} catch (Exception e) {
			// no such provider, or no permission
			Log.w(TAG, "no updates from " + provider + ": " + e);
		}
	}

	/**
	 * Stops listening; the stored position stays, but the next scan waits for a new fix.
	 */
	public static synchronized void stopScan(Activity act) {
		if (locationManager != null) {
			try {
				locationManager.removeUpdates(listener);
			} catch (Exception e) {
				e.printStackTrace();
			}
			thread.quit();
		}
		locationManager = null;
		thread = null;
		activity = null;
		hasFix = false;
		hasGpsFix = false;
	}

	/**
	 * Checks every interval ms and returns as soon as the running scan has a fix, or after
	 * timeout ms. Named after Object.wait; must stay (int, int) so it does not clash with it.
	 */
	public static void wait(int interval, int timeout) {
		long end = System.nanoTime() / 1000000 + timeout;
		while (!hasFix) {
			long left = end - System.nanoTime() / 1000000;
			if (left <= 0)
				return;
			try {
				Thread.sleep(Math.min(interval, left));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * GPS (WGS-84) position to the datum of the Google map: GCJ-02 inside China, unchanged
	 * outside it.
	 */
	public static LatLng transform(double lat, double lng) {
		double[] gcj = wgs84ToGcj02(lat, lng);
		return new LatLng(gcj[0], gcj[1]);
	}

	/**
	 * GPS (WGS-84) position to the Baidu map's BD-09 (through GCJ-02) inside China, unchanged
	 * outside it.
	 */
	public static com.baidu.mapapi.model.LatLng GetBaiduLatLngByGPS(double lat, double lng) {
		if (outOfChina(lat, lng))
			return new com.baidu.mapapi.model.LatLng(lat, lng);
		double[] gcj = wgs84ToGcj02(lat, lng);
		double x = gcj[1];
		double y = gcj[0];
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		return new com.baidu.mapapi.model.LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
	}

	// Krasovsky 1940 ellipsoid, as the GCJ-02 offset uses it
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	private static boolean outOfChina(double lat, double lng) {
		return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double[] wgs84ToGcj02(double lat, double lng) {
		if (outOfChina(lat, lng))
			return new double[] { lat, lng };
		double dLat = transformLat(lng - 105.0, lat - 35.0);
		double dLng = transformLng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lng + dLng };
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLng(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
