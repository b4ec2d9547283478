/*
 * Renders a listing of child pages inline from a root page, either the unnamed first parameter or
 * the current page. The depth, a label filter and an optional expand flag are passed to the
 * template.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class ListChildrenMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/list-children.vm";
	public static final String ROOT_PAGE_PARAM = "0";
	public static final String SHOW_ROOT_PAGE_PARAM = "showRoot";
	public static final String LABELS_PARAM = "labels";

	@Override
	public synchronized String execute(@SuppressWarnings("rawtypes") Map parameters,
			String bodyText, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, bodyText, conversionContext);

		if (isPage() && !Confluence.isHistorical(getPage())) {
			AbstractPage root = hasStringValue(ROOT_PAGE_PARAM)
					? pageFromValue(ROOT_PAGE_PARAM)
					: getPage();
			// The root resolved above is passed again as the fallback of pageFromValue, so when
			// the parameter is absent the current page is used.
			velocityContextAdd("root", pageFromValue(ROOT_PAGE_PARAM, root));
			// depth defaults to 1 when not given.
			velocityContextAdd("depth", integerValue("depth", 1));
			velocityContextAdd("labels", listValue(LABELS_PARAM));
			// expandChildren is set only when children is true; otherwise it is left out of the
			// context.
			if (booleanValue("children")) {
				velocityContextAdd("expandChildren", "true");
			}
			return renderTemplate(TEMPLATE_NAME);
		} else {
			// Non-page content and historical versions render nothing.
			return "";
		}
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
