/*
 * Renders an embedded Twitter feed widget from the macro parameters. execute first requires a
 * username, then copies each layout, color and avatar parameter into the Velocity context under
 * its own key and renders the feed template. Missing values get fixed defaults or the page's theme
 * text and link colors.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.ThemeProperties;
import com.opensymphony.util.TextUtils;

import java.util.Map;

public class TwitterFeedMacro extends BravelixColorHandlingMacro {
	public static final String INTERVAL_KEY = "interval";
	public static final String TYPE_KEY = "type";
	public static final String WIDTH_KEY = "width";
	public static final String HEIGHT_KEY = "height";
	public static final String SHELL_BACKGROUND_COLOR_KEY = "shell-background-color";
	public static final String SHELL_TEXT_COLOR_KEY = "shell-text-color";
	public static final String BACKGROUND_COLOR_KEY = "background-color";
	public static final String TEXT_COLOR_KEY = "text-color";
	public static final String LINK_COLOR_KEY = "link-color";
	public static final String AVATARS_KEY = "avatars";
	public static final String USERNAME_KEY = "username";

	public static final String TEMPLATE_NAME = "zen/templates/twitter-feed.vm";

	public synchronized String execute(Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);

		// Fails the whole macro with an error when no username is set, before any theme lookup or
		// context filling happens.
		if (!TextUtils.stringSet(stringValue(USERNAME_KEY))) {
			throw new MacroExecutionException("Twitter username is missing.");
		}

		// Theme properties are read for the current page and supply the default text color for the
		// shell and the feed body, and the default link color.
		ThemeProperties properties = BravelixThemeSettings
				.getThemeProperties(getPage());

		velocityContextAdd(INTERVAL_KEY, stringValue(INTERVAL_KEY, "6000"));
		velocityContextAdd(TYPE_KEY, stringValue(TYPE_KEY, "profile"));
		velocityContextAdd(WIDTH_KEY, stringValue(WIDTH_KEY, "100%"));
		velocityContextAdd(HEIGHT_KEY, stringValue(HEIGHT_KEY, "250px"));

		// Color parameters go through colorValue from the color-handling base class; the shell and
		// feed backgrounds default to transparent.
		velocityContextAdd(SHELL_BACKGROUND_COLOR_KEY,
						colorValue(SHELL_BACKGROUND_COLOR_KEY, "transparent"));
		velocityContextAdd(SHELL_TEXT_COLOR_KEY,
						colorValue(SHELL_TEXT_COLOR_KEY, properties.getBodyTextColor()));
		velocityContextAdd(BACKGROUND_COLOR_KEY,
						colorValue(BACKGROUND_COLOR_KEY, "transparent"));
		velocityContextAdd(TEXT_COLOR_KEY,
						colorValue(TEXT_COLOR_KEY, properties.getBodyTextColor()));
		velocityContextAdd(LINK_COLOR_KEY,
						colorValue(LINK_COLOR_KEY, properties.getLinkTextColor()));

		velocityContextAdd(AVATARS_KEY, stringValue(AVATARS_KEY, "false"));

		return renderTemplate(TEMPLATE_NAME);
	}
}
