package com.sollanix.core.date;

import java.util.Calendar;

/**
 * Day arithmetic on KDate. Weeks start on Sunday.
 */
public class Kalendar {

	/**
	 * The Sunday on or before the given day.
	 */
	public static KDate getFirstDayOfWeek(KDate date) {
		Calendar cal = date.toCalendar();
		cal.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - cal.get(Calendar.DAY_OF_WEEK));
		return KDate.toKDate(cal);
	}

	/**
	 * The day that is days after the given one; negative days go back.
	 */
	public static KDate getKDateAfterDays(KDate date, int days) {
		Calendar cal = date.toCalendar();
		cal.add(Calendar.DAY_OF_MONTH, days);
		return KDate.toKDate(cal);
	}
}
