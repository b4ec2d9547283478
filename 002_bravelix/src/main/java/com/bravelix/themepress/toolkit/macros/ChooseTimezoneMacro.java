/*
 * Renders a time zone chooser whose options are id and caption pairs. The site's global default
 * zone comes first, captioned through timeZoneCaptionDefaut. It is followed by every other zone in
 * the order TimeZone.getSortedTimeZones returns, each captioned through timeZoneCaption.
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

public class ChooseTimezoneMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME =
		"theme-press/templates/macros/choose-timezone.vm";

	@Override
	public synchronized String execute(Map parameters, String body,
		ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		velocityContextAdd("availableTimeZones", getAvailableTimeZones());
		return renderTemplate(TEMPLATE_NAME);
	}

	public List<HTMLPairType> getAvailableTimeZones() {
		List<HTMLPairType> result = new ArrayList<HTMLPairType>();
		TimeZone defaultTimeZone =
			Confluence.getSettingsManager().getGlobalSettings().getTimeZone();
		result.add(new HTMLPairType(defaultTimeZone.getID(), ThemePress
			.timeZoneCaptionDefaut(defaultTimeZone)));
		// The sorted list yields raw Objects, so each is cast to TimeZone before use.
		for (Object timeZone : TimeZone.getSortedTimeZones()) {
			TimeZone tz = (TimeZone)timeZone;
			// Skipping the default stops it from appearing twice: if the default is Europe/Berlin,
			// it shows once at the top and is left out of the sorted run.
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
