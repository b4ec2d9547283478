/*
 * Renders an inline list of child pages below a root page. execute stops with empty output outside
 * a page or on a historical version. Otherwise it adds the root, depth, labels and an optional
 * expand flag to the Velocity context for the list-children template.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class ListChildrenMacro extends BravelixNoBodyMacro {

	public String execute(Map params, String body, ConversionContext ctx) throws MacroExecutionException {
		super.execute(params, body, ctx);
		BravelixMacroContext macroContext = new BravelixMacroContext(params, body, ctx);
		// Returning "" here means no template is rendered at all for non-page content or for old
		// versions.
		if (!macroContext.isPage() || Confluence.isHistorical(macroContext.getPage())) {
			return "";
		}

		// When the "0" parameter is absent, the current page is the fallback root handed to the
		// second lookup. Depth defaults to 1.
		AbstractPage defaultRoot = macroContext.hasStringValue(ROOT_PAGE_PARAM) ? macroContext.pageFromValue(ROOT_PAGE_PARAM) : macroContext.getPage();
		macroContext.velocityContextAdd("root", macroContext.pageFromValue(ROOT_PAGE_PARAM, defaultRoot));
		macroContext.velocityContextAdd("depth", macroContext.integerValue("depth", 1));
		macroContext.velocityContextAdd("labels", macroContext.listValue("labels"));
		// expandChildren is added only when expand is true; otherwise the key is absent from the
		// context.
		if (macroContext.booleanValue("expand")) {
			macroContext.velocityContextAdd("expandChildren", "true");
		}

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/list-children.vm";

	public static final String ROOT_PAGE_PARAM = "0";

	public static final String SHOW_ROOT_PAGE_PARAM = "showRoot";

	public static final String LABELS_PARAM = "labels";

}
