/*
 * Renders an inline list of the attachments of the page the macro runs on. It adds the attachments
 * fetched for that page under "attachments" and renders the list-attachments template, without
 * reading any parameter.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class ListAttachmentsMacro extends BravelixNoBodyMacro {

	public String execute(Map params, String body, ConversionContext ctx) throws MacroExecutionException {
		super.execute(params, body, ctx);
		BravelixMacroContext macroContext = new BravelixMacroContext(params, body, ctx);
		// The page comes from the macro context, so the result follows whichever page is being
		// rendered.
		macroContext.velocityContextAdd("attachments", Confluence.getAttachments(macroContext.getPage()));
		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/list-attachments.vm";

}
