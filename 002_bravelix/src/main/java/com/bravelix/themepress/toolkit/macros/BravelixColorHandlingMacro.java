/*
 * Base for macros whose color parameters may name a theme palette entry instead of a literal
 * color. colorValue resolves a parameter in two steps. First it takes the literal value, or the
 * given default when the value is unset. Then, if that value is one of ten $-prefixed palette
 * names, it swaps in the color from the page's theme properties. The two helpers store the
 * resolved color in the Velocity context under the parameter's own key.
 */
package com.bravelix.themepress.toolkit.macros;

import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.ThemeProperties;

public abstract class BravelixColorHandlingMacro extends BravelixBaseMacro {

	/**
	 * Only a set parameter is resolved, and no default is passed, so an absent parameter adds
	 * nothing to the context.
	 */
	public void convertColorPaletteReference(String colorParameterKey) {
		if (hasStringValue(colorParameterKey)) {
			velocityContextAdd(colorParameterKey,
				colorValue(colorParameterKey, null));
		}
	}

	/**
	 * Example: bg = "$primaryColor" returns properties.getPrimaryColor(); bg unset with default
	 * "#fff" returns "#fff"; both unset returns null. Any other value, including an unrecognised
	 * $name or "#c00", comes back unchanged.
	 */
	public String colorValue(String colorParameterKey, String defaultColor) {
		String color = (String)getParameters().get(colorParameterKey);
		if (!BravelixString.isSet(color)) {
			color = defaultColor;
		}
		if (!BravelixString.isSet(color)) {
			return null;
		}
		String paletteColor = color;
		// Theme properties are loaded for every set color, literal or not, because the lookup runs
		// before the name comparisons.
		ThemeProperties properties =
			BravelixThemeSettings.getThemeProperties(getPage());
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

	/**
	 * Unlike convertColorPaletteReference, this applies defaultColor when the parameter is
	 * missing, and adds nothing only when both are unset.
	 */
	public void setDefaultColorParameter(String colorParameterKey,
		String defaultColor) {
		String color = colorValue(colorParameterKey, defaultColor);
		if (BravelixString.isSet(color)) {
			velocityContextAdd(colorParameterKey, color);
		}
	}

}
