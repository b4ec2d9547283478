/*
 * Base for macros that accept colours as either literal values or theme palette references such as
 * $primaryColor. A reference is resolved against the theme properties of the page being rendered,
 * and the result goes into the Velocity context. The two-argument overloads read the context held
 * by the base class and are synchronized on the macro instance.
 */
package com.bravelix.themepress.toolkit.macros;

import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.ThemeProperties;

public abstract class BravelixColorHandlingMacro extends BravelixBaseMacro {
	/**
	 * Convert palette references (i.e., $whiteColor) to the theme's colors
	 */
	public void convertColorPaletteReference(String colorParameterKey, BravelixMacroContext macroContext) {
		// A missing or empty parameter leaves the context untouched, so the template's own default
		// applies.
		if (macroContext.hasStringValue(colorParameterKey)) {
			macroContext.velocityContextAdd(colorParameterKey, colorValue(colorParameterKey, null, macroContext));
		}
	}

	public String colorValue(String key, String defaultValue, BravelixMacroContext macroContext) {
		String color = macroContext.getParameters().get(key);
		// Falls back to the default when the parameter is unset, and gives null when both are
		// unset.
		if (!BravelixString.isSet(color)) {
			color = defaultValue;
		}
		if (!BravelixString.isSet(color)) {
			return null;
		}

		String paletteColor = color;
		// Theme properties are looked up for the current page, so the same reference can give
		// different colours on different pages.
		ThemeProperties properties = BravelixThemeSettings.getThemeProperties(macroContext.getPage());
		// Matching is exact and case-sensitive; any other value, such as "#ff0000" or
		// "$PrimaryColor", passes through unchanged as a literal colour.
		if (paletteColor.equals("$primaryColor")) {
			color = properties.getPrimaryColor();
		} else if (paletteColor.equals("$secondaryColor")) {
			color = properties.getSecondaryColor();
		} else if (paletteColor.equals("$tertiaryColor")) {
			color = properties.getTertiaryColor();
		} else if (paletteColor.equals("$lightColor")) {
			color = properties.getLightColor();
		} else if (paletteColor.equals("$mediumColor")) {
			color = properties.getMediumColor();
		} else if (paletteColor.equals("$darkColor")) {
			color = properties.getDarkColor();
		} else if (paletteColor.equals("$lightGrayColor")) {
			color = properties.getLightGrayColor();
		} else if (paletteColor.equals("$mediumGrayColor")) {
			color = properties.getMediumGrayColor();
		} else if (paletteColor.equals("$darkGrayColor")) {
			color = properties.getDarkGrayColor();
		} else if (paletteColor.equals("$whiteColor")) {
			color = properties.getWhiteColor();
		}

		return color;
	}

	public void setDefaultColorParameter(String key, String value, BravelixMacroContext macroContext) {
		String color = colorValue(key, value, macroContext);
		// Only a resolved, non-empty colour is added, e.g. an unset key with default "$darkColor"
		// stores the theme's dark colour under that key.
		if (BravelixString.isSet(color)) {
			macroContext.velocityContextAdd(key, color);
		}
	}

	/** colorValue for this call's parameters and page. */
	public synchronized String colorValue(String key, String defaultValue) {
		return colorValue(key, defaultValue, macroContext());
	}

	/**
	 * Synchronized on this instance like the overload above, so calls through the shared macro
	 * object don't interleave.
	 */
	public synchronized void setDefaultColorParameter(String key, String value) {
		setDefaultColorParameter(key, value, macroContext());
	}
}
