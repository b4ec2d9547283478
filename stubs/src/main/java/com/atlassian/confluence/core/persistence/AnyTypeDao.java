/* Stand-in for the Confluence host: finds stored content by the handle a search result gives ("ClassName-id"). */
package com.atlassian.confluence.core.persistence;

import com.atlassian.confluence.pages.PageManager;

public class AnyTypeDao {

	protected final PageManager pageManager;

	public AnyTypeDao(PageManager pageManager) {
		this.pageManager = pageManager;
	}

	/** The content of the handle; null when the handle names none. */
	public Object findByHandle(Object handle) {
		String text = String.valueOf(handle);
		try {
			// Only the id after the last hyphen is looked up here; the host also goes by the
			// class.
			return pageManager.getById(Long.parseLong(text.substring(text.lastIndexOf('-') + 1)));
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
