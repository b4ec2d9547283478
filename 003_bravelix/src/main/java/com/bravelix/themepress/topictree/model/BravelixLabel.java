/*
 * Converts between label strings and display titles: humanize turns hyphens and underscores into
 * spaces before titleizing, and labelize lowercases a title and joins its words with hyphens.
 */
package com.bravelix.themepress.topictree.model;

import com.bravelix.core.util.BravelixString;

public class BravelixLabel {

	/** Let BravelixString.titleize() do most of the work. */
	public static String humanize(String label) {
		return BravelixString.titleize(label.replaceAll("[-_]", " "));
	}

	public static String labelize(String title) {
		return title.toLowerCase().replaceAll(" ", "-");
	}

}
