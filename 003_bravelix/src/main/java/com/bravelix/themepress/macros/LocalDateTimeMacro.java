/*
 * Shows the current date and time in the zone named by the timezone parameter and flags whether
 * that time falls in a working-day window. Without that parameter, the template gets a sorted list
 * of time zones instead. Date, time and window check all format one Calendar, so they agree on the
 * instant.
 */
package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixDate;

import java.util.Calendar;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class LocalDateTimeMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/local-date-time.vm";
	public static final String FORMATTED_DATE = "formattedDate";
	public static final String FORMATTED_TIME = "formattedTime";
	public static final String DAY_TIME = "daytime";
	public static final String ALL_TIME_ZONES = "timeZones";

	public static final String TIMEZONE_PARAM = "timezone";
	public static final String DATE_FORMAT_PARAM = "date-format";
	public static final String TIME_FORMAT_PARAM = "time-format";
	public static final String DAY_START = "day-start";
	public static final String DAY_END = "day-end";

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
		throws MacroExecutionException
	{
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

		// The time is read once in the system time zone, and the chosen zone is applied only when
		// formatting.
		Calendar now = Confluence.getTimeNow(Confluence.getSystemTimeZone());
		if (macroContext.hasStringValue(TIMEZONE_PARAM))
		{
			TimeZone timeZone = TimeZone.getInstance(macroContext.stringValue(TIMEZONE_PARAM));
			// If no pattern is given, the date uses MMM d, y and the time uses HH:mm z.
			String format = macroContext.stringValue(DATE_FORMAT_PARAM, "MMM d, y");
			macroContext.velocityContextAdd(FORMATTED_DATE, BravelixDate.formatDateTime(now, timeZone, format, true));
			format = macroContext.stringValue(TIME_FORMAT_PARAM, "HH:mm z");
			macroContext.velocityContextAdd(FORMATTED_TIME, BravelixDate.formatDateTime(now, timeZone, format, true));

			// The window defaults to 08:00 through 17:00.
			String startTime = macroContext.stringValue(DAY_START, "08:00");
			String endTime = macroContext.stringValue(DAY_END, "17:00");
			String nowTime = BravelixDate.formatDateTime(now, timeZone, "HH:mm", true);
			// The check compares HH:mm text as strings with both ends included, so at 12:30 with
			// the defaults the result is true, and at 17:01 it is false. Bounds must be
			// zero-padded 24-hour text: a start of 8:00 sorts after 12:30 as a string. A window
			// whose start is later than its end is never true.
			macroContext.velocityContextAdd(DAY_TIME, nowTime.compareTo(startTime) >= 0 &&
				nowTime.compareTo(endTime) <= 0);
		}
		else
		{
			// In this branch none of the formatted values or the daytime flag are set, and the
			// template gets only the zone list.
			macroContext.velocityContextAdd(ALL_TIME_ZONES, TimeZone.getSortedTimeZones());
		}

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}
}
