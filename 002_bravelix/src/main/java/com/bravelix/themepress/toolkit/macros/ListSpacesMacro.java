/*
 * Renders a list of spaces inline, chosen by the filter parameter: all permitted spaces, spaces in
 * the given categories minus the excluded ones, favourite spaces, or new spaces. The chosen list
 * is sorted with SpaceComparator and passed to the template as spaces.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.SpaceComparator;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ListSpacesMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/list-spaces.vm";
	public static final String FILTER_PARAM = "filter";
	public static final String CATEGORIES_PARAM = "categories";
	public static final String EXCLUDE_CATEGORIES_PARAM = "exclude-categories";
	public static final String FILTER_ALL = "all";
	public static final String FILTER_CATEGORY = "category";
	public static final String FILTER_FAVORITE = "favorites";
	public static final String FILTER_NEW = "new";

	@Override
	@SuppressWarnings("unchecked")
	public synchronized String execute(@SuppressWarnings("rawtypes") Map parameters,
			String bodyText, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, bodyText, conversionContext);
		// filter defaults to all and is matched ignoring case, so Favorites and FAVORITES both
		// pick the favourites branch; any other value leaves the list empty, and the template gets
		// no spaces.
		String filter = stringValue(FILTER_PARAM, FILTER_ALL);
		List<Space> spaces = new ArrayList<Space>();
		if (FILTER_ALL.equalsIgnoreCase(filter)) {
			// Wrapped in a new ArrayList, so the sort below works on this macro's own list.
			spaces = new ArrayList<Space>(Confluence.permittedSpaces());
		} else if (FILTER_CATEGORY.equalsIgnoreCase(filter)) {
			// Special characters in categories are decoded before the value is split on commas,
			// while exclude-categories is split as given.
			String categoriesString = BravelixString.decodeSpecialCharacters(stringValue(CATEGORIES_PARAM));
			spaces = Confluence.spacesWithCategories(
				BravelixString.splitCommaSeparated(categoriesString),
				commaSeparatedListValue(EXCLUDE_CATEGORIES_PARAM));
		} else if (FILTER_FAVORITE.equalsIgnoreCase(filter)) {
			spaces = Confluence.favoriteSpaces();
		} else if (FILTER_NEW.equalsIgnoreCase(filter)) {
			spaces = Confluence.newSpaces();
		}
		Collections.sort(spaces, new SpaceComparator());
		velocityContextAdd("spaces", spaces);
		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
