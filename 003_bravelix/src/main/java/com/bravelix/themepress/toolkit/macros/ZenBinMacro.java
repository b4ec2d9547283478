/*
 * Renders a boxed section through a template, with an optional header and switches for the border
 * and the background. Each switch adds one of two context keys, such as border or no-border, so
 * the template tests which key is present. The background color goes through the inherited color
 * handling.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.opensymphony.util.TextUtils;

import java.util.Map;

public class ZenBinMacro extends BravelixColorHandlingMacro {
	public static final String TEMPLATE_NAME = "zen/templates/zen-bin.vm";
	public static final String HEADER_PARAM_KEY = "header";
	public static final String BORDERS_PARAM_KEY = "border";
	public static final String BACKGROUND_PARAM_KEY = "background";
	public static final String BACKGROUND_COLOR_PARAM_KEY = "background-color";
	public static final String BACKGROUND_IMAGE_PARAM_KEY = "background-image";
	public static final String BACKGROUND_POSITION_KEY = "background-position";
	public static final String BACKGROUND_REPEAT_KEY = "background-repeat";
	public static final String FLOAT_PARAM_KEY = "float";

	@Override
	@SuppressWarnings("unchecked")
	public synchronized String execute(Map parameters, String body,
			ConversionContext context) throws MacroExecutionException {
		super.execute(parameters, body, context);

		// The first unnamed parameter takes precedence over header. The header is added only when
		// TextUtils.stringSet accepts it.
		String theHeader = stringValue("0", stringValue(HEADER_PARAM_KEY));
		if (TextUtils.stringSet(theHeader)) {
			velocityContextAdd(HEADER_PARAM_KEY, theHeader);
		}

		// The border and the background are both on when their parameters are absent.
		if (booleanValue(BORDERS_PARAM_KEY, true)) {
			velocityContextAdd("border", "true");
		} else {
			velocityContextAdd("no-border", "no-border");
		}

		if (booleanValue(BACKGROUND_PARAM_KEY, true)) {
			velocityContextAdd("background", "true");
		} else {
			velocityContextAdd("no-background", "no-background");
		}

		// Passes null as the default, where the background macro passes transparent.
		setDefaultColorParameter(BACKGROUND_COLOR_PARAM_KEY, null);

		return renderTemplate(TEMPLATE_NAME);
	}
}
