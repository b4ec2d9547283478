package com.bravelix.themepress.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.themepress.util.ThemePress;

public class BravelixSpaceCondition extends BaseConfluenceCondition
{
	@Override
	protected boolean shouldDisplay(WebInterfaceContext context)
	{
		// Shows the item only in spaces that ThemePress treats as Bravelix spaces.
		return ThemePress.isBravelix(context.getSpace());
	}
}
