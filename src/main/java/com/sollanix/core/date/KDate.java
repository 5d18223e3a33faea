package com.sollanix.core.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A calendar day (no time of day). toString gives yyyy-MM-dd, e.g. "2024-03-05".
 */
public class KDate {

	private static final String PATTERN = "yyyy-MM-dd";

	private final int year;
	/** 1 to 12 */
	private final int month;
	private final int day;

	private KDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	/**
	 * Today in the default time zone, as yyyy-MM-dd text.
	 */
	public static String getCurKDate() {
		return new SimpleDateFormat(PATTERN, Locale.US).format(Calendar.getInstance().getTime());
	}

	/**
	 * Reads yyyy-MM-dd text, as getCurKDate and toString give it.
	 */
	public static KDate toKDate(String date) {
		String[] parts = date.trim().split("-");
		return new KDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
				Integer.parseInt(parts[2]));
	}

	static KDate toKDate(Calendar cal) {
		return new KDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Noon of this day, so that adding days is never moved across a day by a DST change.
	 */
	Calendar toCalendar() {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day, 12, 0, 0);
		return cal;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
	}
}
