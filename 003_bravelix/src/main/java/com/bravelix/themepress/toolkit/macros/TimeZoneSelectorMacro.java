/*
 * Renders an inline time zone picker: execute passes the call to the base macro, puts the list
 * from getAvailableTimeZones into the Velocity context under availableTimeZones and renders the
 * selector template. Each entry pairs a zone ID with a caption, and the site-wide default zone
 * comes first, with its own caption, and is not repeated later.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.HTMLPairType;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.themepress.util.ThemePress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TimeZoneSelectorMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "zen/templates/timezone-selector.vm";

	/**
	 * Synchronized, so concurrent renders through the same macro instance run one at a time.
	 */
	public synchronized String execute(Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);

		velocityContextAdd("availableTimeZones", getAvailableTimeZones());

		return renderTemplate(TEMPLATE_NAME);
	}

	public List<HTMLPairType> getAvailableTimeZones() {
		List<HTMLPairType> result = new ArrayList<HTMLPairType>();

		// Add the default time zone first

		TimeZone defaultTimeZone = Confluence.getSettingsManager()
				.getGlobalSettings().getTimeZone();

		result.add(new HTMLPairType(defaultTimeZone.getID(), ThemePress
				.timeZoneCaptionDefaut(defaultTimeZone)));

		// then add the rest of the zones

		List timeZones = TimeZone.getSortedTimeZones();

		// The sorted list is a raw List, so each entry is cast; a zone equal to the global default
		// is skipped, so it appears only once, at the head.
		for (Object timeZone : timeZones) {
			TimeZone tz = (TimeZone) timeZone;

			if (tz.equals(defaultTimeZone)) {
				continue;
			}

			result.add(new HTMLPairType(tz.getID(), ThemePress
					.timeZoneCaption(tz)));
		}

		return result;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
