package com.bravelix.core.confluence;

import com.atlassian.confluence.core.ConfluenceEntityObject;

import java.util.Comparator;

/**
 * Orders pages and other content by creation date, oldest first when ascending, newest first
 * otherwise.
 */
public class CreateDateSortOrder implements Comparator<ConfluenceEntityObject> {

	/**
	 * Fixed at construction; the sign of every comparison depends on it.
	 */
	protected boolean ascending;

	public CreateDateSortOrder(boolean ascending) {
		this.ascending = ascending;
	}

	@Override
	public int compare(ConfluenceEntityObject entity1, ConfluenceEntityObject entity2) {
		// Both entities need a creation date.
		int order = entity1.getCreationDate().compareTo(entity2.getCreationDate());
		// Negating reverses the order without a second comparator.
		return ascending ? order : -order;
	}

}
