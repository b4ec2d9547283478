/*
 * Stand-in for the Confluence host: the base of a plug-in's web item conditions. The host asks
 * shouldDisplay with its context map ("page", "space"); the subclass answers for the page and space.
 */
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.spaces.Space;

import java.util.Map;

public abstract class BaseConfluenceCondition {

	public boolean shouldDisplay(Map<String, Object> context) {
		AbstractPage page = (AbstractPage) context.get("page");
		Space space = context.get("space") instanceof Space ? (Space) context.get("space") : page == null ? null : page.getSpace();
		return shouldDisplay(new WebInterfaceContext() {
			public AbstractPage getPage() {
				return page;
			}

			public Space getSpace() {
				return space;
			}
		});
	}

	protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
