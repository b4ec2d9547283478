/*
 * Builds a map from label names to display titles for a topic tree. Sources are applied in a fixed
 * order: the page's own labels, then extra comma-separated names, then explicit mappings. Because
 * later puts overwrite earlier ones, a mapping always wins over a humanized default for the same
 * label.
 */
package com.bravelix.themepress.topictree.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixLabel;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import java.util.HashMap;
import java.util.Map;

public class TopicTree {

	public static Map<String, String> labelTitles(AbstractPage musterPage, String moreLabelNames, String labelNameMapping) {
		Map<String, String> labelTitles = new HashMap<String, String>();
		for (String label :
				BravelixString.split(Confluence.getLabelString(musterPage))) {
			labelTitles.put(label, BravelixLabel.humanize(label));
		}

		for (String label : BravelixString.splitCommaSeparated(moreLabelNames)) {
			labelTitles.put(label, BravelixLabel.humanize(label));
		}
		// A mapping entry "x=Some Title" maps x to "Some Title", while a bare "x" maps x to its
		// titleized form; entries splitting into any other number of parts are skipped.
		for (String nameString : BravelixString.splitCommaSeparated(labelNameMapping)) {
			BravelixList nameParts = new BravelixList(BravelixString.split(nameString, "="));
			if (nameParts.size() == 2) {
				labelTitles.put((String) nameParts.first(), (String) nameParts.last());
			}
			else if (nameParts.size() == 1) {
				labelTitles.put((String) nameParts.first(), BravelixString.titleize((String) nameParts.first()));
			}
		}
		return labelTitles;
	}
}
