/* Stand-in for the Confluence host: label helpers. */
package com.atlassian.confluence.util;

import com.atlassian.confluence.labels.Label;

import java.util.List;
import java.util.stream.Collectors;

public class LabelUtil {

	/** The label names joined by single spaces; "" for none. */
	public static String convertToDelimitedString(List<Label> labels) {
		return labels == null ? "" : labels.stream().map(Label::getName).collect(Collectors.joining(" "));
	}
}
