/*
 * Inline macro that puts the attachments of the current page, as returned by
 * Confluence.getAttachments, into the Velocity context under "attachments" and renders the
 * attachments-list template.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

/**
 * Displays a list of the page's attachments.
 */
public class AttachmentsListMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME = "zen/templates/attachments-list.vm";

	@Override
	public synchronized String execute(Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		// The superclass call runs before getPage and velocityContextAdd are used, so they work on
		// this call's parameters and context.
		super.execute(parameters, body, conversionContext);

		velocityContextAdd("attachments", Confluence.getAttachments(getPage()));
		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
