package com.bravelix.core.util;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.bravelix.core.confluence.Confluence;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers that join what pages get from the pages around them.
 */
public class BravelixApps {

	/**
	 * The labels a page inherits from its ancestors, nearest ancestor first, each once, leaving
	 * out those the page carries itself. A blog post has no ancestors and inherits none.
	 */
	public static List<String> inheritedLabelsForPage(AbstractPage abstractPage) {
		List<String> inherited = new ArrayList<String>();
		if (!(abstractPage instanceof Page)) {
			return inherited;
		}
		// The page's own labels are read once and used to filter every ancestor's labels.
		List<String> own = Confluence.getLabelNames(abstractPage);
		// The walk goes upward, and labels are added in the order met, so a nearer ancestor's
		// labels come first. A duplicate from a farther ancestor is skipped.
		for (Page parent = ((Page) abstractPage).getParent(); parent != null; parent = parent.getParent()) {
			for (String label : Confluence.getLabelNames(parent)) {
				if (!own.contains(label) && !inherited.contains(label)) {
					inherited.add(label);
				}
			}
		}
		return inherited;
	}
}
