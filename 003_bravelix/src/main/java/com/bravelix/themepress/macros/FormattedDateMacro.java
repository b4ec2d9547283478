/*
 * Picks a date from the date parameter, formats it, and renders the formatted-date template with
 * the text stored as formattedDate. The two keywords take the page's creation or last modification
 * date. An empty parameter means today, and any other text is parsed as a date. With a format
 * parameter, the date is formatted by that pattern in Confluence's time zone; without one, a
 * friendly form is used.
 */
package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixDate;
import com.bravelix.core.util.BravelixString;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class FormattedDateMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/formatted-date.vm";
	public static final String FORMATTED_DATE = "formattedDate";

	// parameters
	public static final String DATE_PARAM = "date";
	public static final String DATE_FORMAT_PARAM = "format";

	// options for date param
	public static final String CREATED = "@created";
	public static final String MODIFIED = "@modified";

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
		throws MacroExecutionException
	{
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

		Date date = null;
		String dateString = macroContext.stringValue(DATE_PARAM);
		// The keywords must match exactly, case included, so @Created is not a keyword and goes to
		// the parser.
		if (CREATED.equals(dateString))
		{
			date = macroContext.getPage().getCreationDate();
		}
		else if (MODIFIED.equals(dateString))
		{
			date = macroContext.getPage().getLastModificationDate();
		}
		else if (!BravelixString.isSet(dateString))
		{
			// A missing or empty date parameter gives today's date.
			date = BravelixDate.getToday().getTime();
		}
		else
		{
			try
			{
				date = BravelixDate.parseCalendar(macroContext.stringValue(DATE_PARAM)).getTime();
			}
			catch (ParseException ex)
			{
				// Text that cannot be parsed stops rendering with the message Invalid date.
				throw new MacroExecutionException("Invalid date.");
			}
		}

		// The format branch passes Confluence's time zone; the friendly form takes only the date.
		if (macroContext.hasStringValue(DATE_FORMAT_PARAM))
		{
			String format = macroContext.stringValue(DATE_FORMAT_PARAM);
			macroContext.velocityContextAdd(FORMATTED_DATE, BravelixDate.formatDateTime(date,
				Confluence.getTimeZone(), format, true));
		}
		else
		{
			macroContext.velocityContextAdd(FORMATTED_DATE, BravelixDate.formatFriendlyDate(date));
		}

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}
}
