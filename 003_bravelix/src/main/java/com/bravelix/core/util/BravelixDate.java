package com.bravelix.core.util;

import com.atlassian.confluence.core.TimeZone;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Date and time helpers. Months given or returned as numbers run from 1 to 12.
 */
public class BravelixDate {

	/** The forms parseCalendar accepts, tried in this order. */
	protected static final String[] PARSE_FORMATS = { "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"dd-MMM-yyyy", "MMM d, yyyy", "MM/dd/yyyy" };

	/**
	 * With inTimeZone false the format is applied in the server's own zone and the given zone is
	 * ignored.
	 */
	public static String formatDateTime(Date date, TimeZone timeZone, String format,
			boolean inTimeZone) {
		// A new formatter is made on every call, because a SimpleDateFormat must not be shared
		// between threads. With no zone set, it uses the server's default.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		if (inTimeZone && timeZone != null) {
			formatter.setTimeZone(timeZone.getWrappedTimeZone());
		}
		return formatter.format(date);
	}

	public static String formatDateTime(Calendar calendar, TimeZone timeZone, String format,
			boolean inTimeZone) {
		return formatDateTime(calendar.getTime(), timeZone, format, inTimeZone);
	}

	/**
	 * "Today 14:05", "Yesterday 09:30", "3 days ago" within a week, else "Mar 4, 2024".
	 */
	public static String formatFriendlyDate(Date date) {
		Calendar then = toCalendar(date);
		Calendar today = dateOnly(getToday());
		// The extra hour keeps a 23-hour day, at the change to summer time, counting as one.
		// Midnight to midnight across it is 23h; plus 1h gives 24h, which is 1 day.
		long days = TimeUnit.MILLISECONDS.toDays(today.getTimeInMillis()
				- dateOnly(then).getTimeInMillis() + TimeUnit.HOURS.toMillis(1));
		// days is 0 or less for any time from today's midnight on, later days included, and all of
		// these show as "Today".
		if (days <= 0 && !then.before(today)) {
			return "Today " + new SimpleDateFormat("HH:mm").format(date);
		}
		if (days == 1) {
			return "Yesterday " + new SimpleDateFormat("HH:mm").format(date);
		}
		if (days > 1 && days < 7) {
			return days + " days ago";
		}
		// Anything a week or more back ends here, in the server's zone.
		return new SimpleDateFormat("MMM d, yyyy").format(date);
	}

	public static int getMonth() {
		return getToday().get(Calendar.MONTH) + 1;
	}

	/**
	 * The last millisecond of the period: the day when a day is given, else the month.
	 */
	public static Calendar getPeriodEnd(int year, int month, int day) {
		// clear() drops the current time and zone fields, so the period starts at midnight.
		// Calendar's months run from 0, hence month - 1.
		Calendar end = Calendar.getInstance();
		end.clear();
		if (day > 0) {
			end.set(year, month - 1, day);
			end.add(Calendar.DAY_OF_MONTH, 1);
		} else {
			end.set(year, month - 1, 1);
			end.add(Calendar.MONTH, 1);
		}
		// The period ends one millisecond before the next one starts. For example, (2024, 2, 0)
		// gives Feb 29 23:59:59.999, and (2024, 2, 10) gives Feb 10 23:59:59.999.
		end.add(Calendar.MILLISECOND, -1);
		return end;
	}

	public static Calendar getToday() {
		return Calendar.getInstance();
	}

	public static int getYear() {
		return getToday().get(Calendar.YEAR);
	}

	public static long nowMs() {
		return System.currentTimeMillis();
	}

	public static Calendar parseCalendar(String dateString) throws ParseException {
		ParseException failure = null;
		// parse ignores trailing text, so the form with a time must be tried before "yyyy-MM-dd".
		// Otherwise that form would drop the time. Non-lenient parsing makes "2024-02-30" fail
		// instead of rolling into March.
		for (String format : PARSE_FORMATS) {
			try {
				SimpleDateFormat parser = new SimpleDateFormat(format);
				parser.setLenient(false);
				return toCalendar(parser.parse(dateString.trim()));
			} catch (ParseException ex) {
				failure = ex;
			}
		}
		// When every form fails, the last form's exception is thrown. A null string fails at trim
		// with a NullPointerException instead.
		throw failure;
	}

	/**
	 * A value that does not parse gives null.
	 */
	public static Date parseDate(String format, String dateString, TimeZone timeZone) {
		// This parser is lenient, unlike parseCalendar's, so out-of-range fields roll over, and
		// trailing text is ignored.
		SimpleDateFormat parser = new SimpleDateFormat(format);
		if (timeZone != null) {
			parser.setTimeZone(timeZone.getWrappedTimeZone());
		}
		try {
			return parser.parse(dateString);
		} catch (ParseException ex) {
			return null;
		}
	}

	public static Calendar toCalendar(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	protected static Calendar dateOnly(Calendar calendar) {
		Calendar day = (Calendar) calendar.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

}
