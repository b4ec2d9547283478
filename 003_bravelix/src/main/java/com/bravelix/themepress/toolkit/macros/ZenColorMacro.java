/*
 * Wraps content in a span whose CSS class names one of six theme colors, chosen by number or by
 * name through the first unnamed parameter.
 */
package com.bravelix.themepress.toolkit.macros;

import java.util.HashMap;
import java.util.Map;

public class ZenColorMacro extends SimpleDivMacro {
	protected Map colors;

	@Override
	protected boolean isSpan() {
		return true;
	}

	@Override
	protected String getCssClass() {
		// An absent or unknown choice falls back to "1", so both "7" and "red" give primary-color.
		String choice = stringValue("0", "1");
		if (!getColors().containsKey(choice)) {
			choice = "1";
		}
		return getColors().get(choice);
	}

	/**
	 * The map is built on the first call and kept in the field. The numbers 1 to 6 and the
	 * matching names map to the same six classes.
	 */
	public Map<String, String> getColors() {
		if (colors == null) {
			colors = new HashMap<String, String>();
			colors.put("1", "primary-color");
			colors.put("2", "secondary-color");
			colors.put("3", "tertiary-color");
			colors.put("4", "dark-accent");
			colors.put("5", "medium-accent");
			colors.put("6", "light-accent");
			colors.put("primary", "primary-color");
			colors.put("secondary", "secondary-color");
			colors.put("tertiary", "tertiary-color");
			colors.put("dark", "dark-accent");
			colors.put("medium", "medium-accent");
			colors.put("light", "light-accent");
		}
		return colors;
	}
}
