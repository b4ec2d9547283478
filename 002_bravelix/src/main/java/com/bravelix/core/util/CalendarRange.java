/*
 * Holds an inclusive start and end Calendar, answers whether instants or content creation dates
 * fall inside and whether two ranges overlap, and formats ranges as text. The setters clone what
 * they are given, so later changes to a caller's Calendar do not move the range, while the getters
 * return the held objects. Ranges come from two instants, from a start plus a count of a Calendar
 * field, or from a period relative to today in a time zone.
 */
package com.bravelix.core.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.TimeZone;
import com.bravelix.core.confluence.Confluence;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Represents a time period with start and end times.
 */
public class CalendarRange {

	protected Calendar start;
	protected Calendar end;

	public CalendarRange(Calendar start, Calendar end) {
		// Reversed arguments are swapped, keeping start no later than end.
		if (start.after(end)) {
			setStart(end);
			setEnd(start);
		} else {
			setStart(start);
			setEnd(end);
		}
	}

	public CalendarRange(Calendar start, int unit, int count) {
		// constructor takes start time and unit to measure its duration
		// Calendar.MONTH is valid
		setStart(start);
		// Unlike the two-instant constructor nothing is reordered, so a negative count leaves end
		// before start and contains then matches nothing.
		Calendar end = (Calendar) start.clone();
		end.add(unit, count);
		setEnd(end);
	}

	public CalendarRange(String unit, int offset, int duration) {
		this(unit, offset, duration, Confluence.getSystemTimeZone());
	}

	/**
	 * offset is ahead or behind period of today. duration is length of range in
	 * intended period.
	 */
	public CalendarRange(String unit, int offset, int duration,
			TimeZone timeZone) {
		// Any unit other than "week" or "month" counts in days from today. For ("month", -1, 1)
		// the range runs from the first day of last month to one month later, the first day of
		// this month.
		int calUnit = Calendar.DATE;
		Calendar start = BravelixDate.getToday(timeZone);
		if (unit.equals("week")) {
			calUnit = Calendar.WEEK_OF_YEAR;
			start = BravelixDate.getFirstDayOfThisWeek(timeZone);
		} else if (unit.equals("month")) {
			calUnit = Calendar.MONTH;
			start = BravelixDate.getFirstDayOfThisMonth(timeZone);
		}
		start.add(calUnit, offset);
		setStart(start);
		Calendar end = (Calendar) start.clone();
		end.add(calUnit, duration);
		setEnd(end);
	}

	public boolean contains(Calendar aCalendar) {
		return !aCalendar.before(getStart()) && !aCalendar.after(getEnd());
	}

	public boolean contains(Date aDate) {
		return contains(BravelixDate.toCalendar(aDate));
	}

	public boolean contains(ContentEntityObject entity) {
		return contains(entity.getCreationDate());
	}

	/**
	 * Convert to reference a specific timezone.
	 */
	public void convert(TimeZone timeZone) {
		// Replaces both ends with converted Calendars, changing this range in place.
		start = BravelixDate.convert(getStart(), timeZone);
		end = BravelixDate.convert(getEnd(), timeZone);
	}

	public void convertToSystemTimezone() {
		convert(Confluence.getSystemTimeZone());
	}

	public void convertToUserTimezone() {
		convert(Confluence.getUserTimeZone());
	}

	public List filter(List<ContentEntityObject> entities) {
		// Keeps the entities whose creation date lies in the range, in their original order.
		List results = new ArrayList();
		for (ContentEntityObject entity : entities) {
			if (contains(entity)) {
				results.add(entity);
			}
		}
		return results;
	}

	public static String formatDateRange(CalendarRange calendarRange,
			TimeZone timeZone) {
		StringBuilder builder = new StringBuilder();
		builder.append(BravelixDate.formatDateOnly(calendarRange.getStartTime(),
				timeZone));
		// Dates are compared without their time, so a range within one day prints a single date,
		// followed by the zone's short name.
		if (!calendarRange.getStartDate().equals(calendarRange.getEndDate())) {
			builder.append(" - ");
			builder.append(BravelixDate.formatDateOnly(calendarRange.getEndTime(),
					timeZone));
		}
		builder.append(" ").append(BravelixDate.formatShortTimeZone(timeZone));
		return builder.toString();
	}

	/*
	 * If calendarRange contains the same date, format the range in parts, else
	 * format the full range.
	 */
	public static String formatDateTimeRange(CalendarRange calendarRange,
			TimeZone timeZone) {
		StringBuilder builder = new StringBuilder();
		builder.append(BravelixDate.formatDateTime(calendarRange.getStart(),
				timeZone, true));
		// Identical instants print once; a range within one day adds only the end time; otherwise
		// the end gets its full date and time.
		if (!calendarRange.getStart().equals(calendarRange.getEnd())) {
			builder.append(" - ");
			if (calendarRange.getStartDate().equals(calendarRange.getEndDate())) {
				builder.append(BravelixDate.formatTime(calendarRange.getEndTime(),
						timeZone, true));
			} else {
				builder.append(BravelixDate.formatDateTime(calendarRange.getEnd(),
						timeZone, true));
			}
		}
		builder.append(" ").append(BravelixDate.formatShortTimeZone(timeZone));
		return builder.toString();
	}

	public Calendar getDayAfter() {
		Calendar calendar = (Calendar) getEnd().clone();
		calendar.add(Calendar.DATE, 1);
		return calendar;
	}

	public Calendar getDayBefore() {
		Calendar calendar = (Calendar) getStart().clone();
		calendar.add(Calendar.DATE, -1);
		return calendar;
	}

	public Calendar getEnd() {
		return end;
	}

	public Calendar getEndDate() {
		return BravelixDate.dateOnly(getEnd());
	}

	public Date getEndTime() {
		return getEnd().getTime();
	}

	public static CalendarRange getMonthRange(Calendar aCalendar) {
		return new CalendarRange(BravelixDate.getFirstDayOfMonth(aCalendar),
				BravelixDate.getEndOfDay(BravelixDate.getLastDayOfMonth(aCalendar)));
	}

	public static CalendarRange getMonthRange(int year, int month) {
		return getMonthRange(BravelixDate.getFirstDayOfMonth(year, month));
	}

	public Calendar getStart() {
		return start;
	}

	public Calendar getStartDate() {
		return BravelixDate.dateOnly(getStart());
	}

	public Date getStartTime() {
		return getStart().getTime();
	}

	public static CalendarRange getWeekRange(Calendar aCalendar) {
		return new CalendarRange(BravelixDate.getFirstDayOfWeek(aCalendar),
				BravelixDate.getLastDayOfWeek(aCalendar));
	}

	public boolean overlaps(CalendarRange calendarRange) {
		// Checking whether either range holds an endpoint of the other covers partial overlap and
		// nesting in both directions; ranges that only touch at one instant count as overlapping.
		return contains(calendarRange.getStart())
				|| contains(calendarRange.getEnd())
				|| calendarRange.contains(getStart())
				|| calendarRange.contains(getEnd());
	}

	public void setEnd(Calendar end) {
		this.end = (Calendar) end.clone();
	}

	public void setStart(Calendar start) {
		this.start = (Calendar) start.clone();
	}

	public String toString() {
		// Formats in the system time zone.
		return formatDateTimeRange(this, Confluence.getSystemTimeZone());
	}
}
