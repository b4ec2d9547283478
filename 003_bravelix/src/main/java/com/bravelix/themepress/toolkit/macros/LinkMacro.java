/*
 * Renders an inline link by filling a Velocity context from the macro parameters and handing it to
 * the link template. execute splits an optional image name into base name and extension, passes
 * the link, url and selector parameter names to the context's link handling, and adds a generated
 * id, HTML-encoded text and title, and the space category list before rendering.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.HtmlUtil;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

/**
 *
 * The html-link macro, which allows specifying the target in the link or url parameters.
 *
 */

public class LinkMacro extends BravelixNoBodyMacro {
	@Override
	public String execute(Map params, String body, ConversionContext ctx) throws MacroExecutionException {
		super.execute(params, body, ctx);
		BravelixMacroContext macroContext = new BravelixMacroContext(params, body, ctx);

		// Split the image name into base name and extension, defaulting
		// the extension to png.
		String buttonName = macroContext.stringValue("image-name");
		// Example: "save.gif" gives buttonName "save" and ext "gif", and "save" with no extension
		// gives ext "png". When image-name is unset, neither key is added to the context.
		if (BravelixString.isSet(buttonName)) {
			String ext = BravelixFile.fileExtension(buttonName);
			macroContext.velocityContextAdd("buttonName", BravelixFile.nameWithoutExtension(buttonName));
			macroContext.velocityContextAdd("ext", BravelixString.isSet(ext) ? ext : "png");
		}

		macroContext.handleComplexLinkValues(PAGE_PARAM, URL_PARAM, SELECTOR_PARAM);
		macroContext.velocityContextAdd("uniqueId", localSafeId("link-"));
		// Text and title are encoded here, so the template receives escaped values under the keys
		// ending in HTML.
		macroContext.velocityContextAdd("textHTML", HtmlUtil.htmlEncode(macroContext.stringValue("text")));
		macroContext.velocityContextAdd("titleHTML", HtmlUtil.htmlEncode(macroContext.stringValue("title")));
		// The list is stored under the parameter name itself, so the template reads it as
		// highlightForSpaceCategories.
		macroContext.velocityContextAdd(SPACE_CATEGORIES_PARAM,
				macroContext.commaSeparatedListValue(SPACE_CATEGORIES_PARAM));
		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

	public static final String NAME = "html-link";

	public static final String PAGE_PARAM = "link";

	public static final String URL_PARAM = "url";

	public static final String SELECTOR_PARAM = "selector";

	public static final String SPACE_CATEGORIES_PARAM = "highlightForSpaceCategories";

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/link.vm";
}
