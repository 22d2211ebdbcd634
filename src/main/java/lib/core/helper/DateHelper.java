/*
 * Small date helpers: a same-day test in the device's default time zone, and time or date strings
 * in the device's format for a given zone.
 */
package lib.core.helper;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {

	public static boolean isSameDay(Date a, Date b) {
		// Calendar.getInstance uses the default zone, unlike the format methods that take one, so
		// two dates near midnight can count as one day here yet print as different dates in
		// another zone.
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * The time of day in the device's time format.
	 */
	public static String formatTime(Context context, Date date, TimeZone zone) {
		java.text.DateFormat format = DateFormat.getTimeFormat(context);
		// Without this the time would print in the device's zone.
		format.setTimeZone(zone);
		return format.format(date);
	}

	/**
	 * The date in the device's date format.
	 */
	public static String formatDate(Context context, Date date, TimeZone zone) {
		java.text.DateFormat format = DateFormat.getDateFormat(context);
		format.setTimeZone(zone);
		return format.format(date);
	}
}
