package com.sollanix.core.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CommonUtil {

	/**
	 * True when the top activity of the running task is the class named, e.g.
	 * "com.sollanix.phonetaxi.MainActivity". False if it cannot be told.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isTopActivity(Context context, String className) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if (tasks == null || tasks.isEmpty())
				return false;
			ComponentName top = tasks.get(0).topActivity;
			return top != null && top.getClassName().equals(className);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Splits at each occurrence of the literal separator (no regular expression), keeping empty
	 * parts: split("a=", "=") gives {"a", ""}, split("1.2.3", ".") gives {"1", "2", "3"}.
	 */
	public static String[] split(String str, String separator) {
		if (str == null)
			return new String[0];
		if (separator == null || separator.length() == 0)
			return new String[] { str };
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int index;
		while ((index = str.indexOf(separator, start)) != -1) {
			parts.add(str.substring(start, index));
			start = index + separator.length();
		}
		parts.add(str.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Rounds half up to scale decimals: round(12.345, 2) gives "12.35". NaN and infinities come
	 * back as Double.toString gives them.
	 */
	public static String round(double value, int scale) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return String.valueOf(value);
		return new BigDecimal(Double.toString(value)).setScale(scale, BigDecimal.ROUND_HALF_UP)
				.toPlainString();
	}

	/**
	 * round on the number in the text, e.g. round("7", 1) gives "7.0".
	 */
	public static String round(String value, int scale) {
		return round(Double.parseDouble(value.trim()), scale);
	}

	/**
	 * Two decimals with a "." whatever the locale, e.g. 1234.5 gives "1234.50".
	 */
	public static String format(double value) {
		return new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format(value);
	}

	public static boolean isDouble(String str) {
		if (str == null)
			return false;
		try {
			Double.parseDouble(str.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Language and country of the default locale, e.g. "zh_CN", "zh_TW", "zh_HK", "en_US"; just
	 * the language when the locale has no country.
	 */
	public static String getLanguage() {
		Locale locale = Locale.getDefault();
		String country = locale.getCountry();
		if (country == null || country.length() == 0)
			return locale.getLanguage();
		return locale.getLanguage() + "_" + country;
	}
}
