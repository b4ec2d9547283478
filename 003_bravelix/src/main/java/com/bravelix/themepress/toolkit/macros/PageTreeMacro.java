/*
 * Renders a navigation tree of pages through a Velocity template. The tree is rooted at a chosen
 * page or at the space home page. It renders only on a page that is not a historical version, and
 * returns an empty string in every other case. After the base execute call, the root, the root
 * visibility, a tree id, the depth and the expansion flag go into the template context.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.themepress.util.ThemePress;

import java.util.Map;

/**
 * Creates a navigation tree of pages.
 */
public class PageTreeMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "zen/templates/page-tree.vm";
	public final static String ROOT_PAGE_PARAM = "root";
	public final static String SHOW_ROOT_PAGE_PARAM = "showRoot";

	@Override
	@SuppressWarnings("unchecked")
	public synchronized String execute(Map params, String bodyContent, ConversionContext context)
			throws MacroExecutionException {
		super.execute(params, bodyContent, context);

		if (isPage() && !Confluence.isHistorical(getPage())) {
			// The root parameter names the top page of the tree. Without it, the current space's
			// home page is the root.
			AbstractPage root = pageFromValue(ROOT_PAGE_PARAM, getSpace().getHomePage());
			velocityContextAdd("root", root);
			velocityContextAdd("showRoot", booleanValue(SHOW_ROOT_PAGE_PARAM, false));

			// Make sure multiple trees don't share ids.
			velocityContextAdd("treeId", ThemePress.safeId());

			// The depth defaults to 1 when the parameter is absent.
			velocityContextAdd("depth", integerValue("depth", 1));

			velocityContextAdd("expandChildren", booleanValue("expandChildren", true));

			// The children parameter also turns on expandChildren.
			if (booleanValue("children")) {
				// This replaces the boolean set above with the string "true", so children=true
				// forces expansion even when expandChildren=false.
				velocityContextAdd("expandChildren", "true");
			}
			return renderTemplate(TEMPLATE_NAME);
		} else {
			return "";
		}
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}
}
