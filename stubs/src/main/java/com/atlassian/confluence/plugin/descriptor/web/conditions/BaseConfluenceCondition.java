/* Stand-in for the Confluence host: the base of a plug-in's condition on whether a web item is shown. */
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.spaces.Space;

import java.util.Map;

public abstract class BaseConfluenceCondition {

	/** The host asks with the web item's context: the space and page being viewed, under "space" and "page". */
	public boolean shouldDisplay(Map<String, Object> context) {
		Object space = context.get("space");
		Object page = context.get("page");
		return shouldDisplay(new WebInterfaceContext(space instanceof Space ? (Space) space : null,
				page instanceof AbstractPage ? (AbstractPage) page : null));
	}

	protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
