/*
 * A web-interface condition whose shouldDisplay returns true for every context, so the items it
 * guards are always shown.
 */
package com.bravelix.themepress.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;

public class HasZenMacrosCondition extends BaseConfluenceCondition {
	@Override
	protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
		return true;
	}
}
