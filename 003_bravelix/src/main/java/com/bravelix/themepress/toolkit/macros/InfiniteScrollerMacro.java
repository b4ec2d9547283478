/*
 * Renders the infinite scroller macro. It checks that an optional space key names an existing
 * space and that at least one content type is chosen. It then puts the label list and the target
 * space into the Velocity context and renders the template.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class InfiniteScrollerMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/infinite-scroller.vm";

	public final static String SPACE_FILTER_PARAM = "space-filter";

	public final static String SPACE_CATEGORIES_PARAM = "space-categories";

	public final static String EXCLUDE_SPACE_CATEGORIES_PARAM = "exclude-space-categories";

	public final static String LABELS_PARAM = "labels";

	public final static String INCLUDE_PAGES_PARAM = "include-pages";

	public final static String INCLUDE_BLOGPOSTS_PARAM = "include-blogposts";

	public final static String INCLUDE_FILES_PARAM = "include-files";

	@Override
	public synchronized String execute(Map parameters, String body,
		ConversionContext conversionContext) throws MacroExecutionException {
		// Runs first, because the helper calls below take no parameter map and read what this base
		// call was given.
		super.execute(parameters, body, conversionContext);
		if (hasStringValue("key")) {
			// A key is optional, but a given one must name an existing space; for example, a
			// mistyped key stops rendering with an error that names it.
			if (!Confluence.isSpace(stringValue("key"))) {
				throw new MacroExecutionException("Specified space key '"
					+ stringValue("key") + "' does not exist.");
			}
		}
		// At least one of the three include flags must be true; with all three false there would
		// be nothing to list, so rendering fails.
		if (!booleanValue(INCLUDE_PAGES_PARAM)
			&& !booleanValue(INCLUDE_BLOGPOSTS_PARAM)
			&& !booleanValue(INCLUDE_FILES_PARAM)) {
			throw new MacroExecutionException(
				"No content types specified. Choose to include pages, blogposts, and/or files.");
		}
		// Without a key, the macro falls back to getSpace().
		Space space = hasStringValue("key") ? spaceFromValue("key")
			: getSpace();
		velocityContextAdd("labelList", commaSeparatedListValue(LABELS_PARAM));
		velocityContextAdd("space", space);
		return renderTemplate(TEMPLATE_NAME);
	}
}
