/*
 * Renders an inline list of spaces, either flat or grouped by category. execute picks a source
 * list by the filter parameter and drops archived spaces unless asked to keep them. It then sorts
 * the list and either passes it on as one list, or builds a display name and the matching subset
 * of spaces for each requested category.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.util.SpaceComparator;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.themepress.topictree.model.BravelixLabel;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixOrderedMap;
import com.bravelix.core.util.BravelixString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Lists spaces, optionally filtered and grouped by space category.
 */
public class ListSpacesMacro extends BravelixNoBodyMacro {

	public String execute(Map params, String body, ConversionContext ctx) throws MacroExecutionException {
		super.execute(params, body, ctx);
		BravelixMacroContext macroContext = new BravelixMacroContext(params, body, ctx);

		if (macroContext.booleanValue("no-bullets")) {
			macroContext.velocityContextAdd("noBullets", "true");
		}

		boolean showArchived = macroContext.booleanValue(SHOW_ARCHIVED_PARAM);
		boolean showCategoriesOnly = macroContext.booleanValue(SHOW_CATEGORIES_ONLY_PARAM);
		// The filter defaults to "all", and the matching below ignores case, so "Favorites"
		// selects favourite spaces.
		String filter = macroContext.stringValue(FILTER_PARAM, FILTER_ALL);

		List<Space> spaces = new ArrayList<Space>();

		// With show-categories-only set, or with an unrecognised filter value, spaces stays empty,
		// so any category grouping below gets only empty lists.
		if (!showCategoriesOnly) {
			if (ListSpacesMacro.FILTER_ALL.equalsIgnoreCase(filter)) {
				spaces = new ArrayList<Space>(Confluence.permittedSpaces());
			} else if (ListSpacesMacro.FILTER_CATEGORY.equalsIgnoreCase(filter)) {
				// Both the include list and the exclude list default to "" and are decoded before
				// being split on commas.
				String categoriesString = BravelixString.decodeSpecialCharacters(macroContext
						.stringValue(CATEGORIES_PARAM, ""));
				String excludeCategoriesString = BravelixString.decodeSpecialCharacters(macroContext
						.stringValue(EXCLUDE_CATEGORIES_PARAM, ""));

				spaces = Confluence.spacesWithCategories(BravelixString.splitCommaSeparated(categoriesString),
						BravelixString.splitCommaSeparated(excludeCategoriesString));
			} else if (ListSpacesMacro.FILTER_FAVORITE.equalsIgnoreCase(filter)) {
				spaces = Confluence.favoriteSpaces();
			} else if (ListSpacesMacro.FILTER_NEW.equalsIgnoreCase(filter)) {
				spaces = Confluence.newSpaces();
			}
		}

		// Removal goes through the iterator because calling spaces.remove inside this loop would
		// throw ConcurrentModificationException.
		if (!showArchived) {
			// Remove archived spaces:
			for (ListIterator spacesIterator = spaces.listIterator(); spacesIterator.hasNext();) {
				Space space = (Space) spacesIterator.next();
				if (space.getSpaceStatus() == SpaceStatus.ARCHIVED) {
					spacesIterator.remove();
				}
			}
		}

		// category-names maps category keys to display names. Example: "docs=Documentation,dev"
		// maps docs to Documentation, while "dev" does not split into exactly two parts and is
		// skipped, so that category falls back to its humanized name below.
		Map<String, String> mappedNames = new HashMap<String, String>();
		for (String labelPair : macroContext.commaSeparatedListValue(CATEGORY_NAMES_PARAM)) {
			BravelixList pair = new BravelixList(BravelixString.split(labelPair, "="));
			if (pair.size() == 2) {
				mappedNames.put((String) pair.first(), (String) pair.last());
			}
		}

		// Sorting happens before grouping, so each category's list keeps this order.
		Collections.sort(spaces, new SpaceComparator());
		if (!macroContext.hasStringValue(SHOW_CATEGORIES_PARAM)) {
			macroContext.velocityContextAdd("spaces", spaces);
		} else {
			BravelixOrderedMap<String, String> categoryEntries = new BravelixOrderedMap<String, String>();
			// "@all" in any letter case takes every known space category; any other value is read
			// as a comma-separated list of categories.
			List<String> showCategories = ALL_CATEGORIES_WILDCARD.equalsIgnoreCase(macroContext
					.stringValue(SHOW_CATEGORIES_PARAM)) ? Confluence.getSpaceCategoriesAsStrings() : macroContext
					.commaSeparatedListValue(SHOW_CATEGORIES_PARAM);

			Map<String, List<Space>> spacesByCategory = new HashMap<String, List<Space>>(showCategories.size());
			// categoryEntries keeps the categories in request order with their display names, and
			// spacesByCategory maps each one to its spaces. A category with no matching spaces
			// still gets an empty list.
			for (String category : showCategories) {
				categoryEntries.put(category,
						mappedNames.containsKey(category) ? mappedNames.get(category) : BravelixLabel.humanize(category));

				List<Space> categorySpaces = new ArrayList<Space>();
				for (Space space : spaces) {
					if (Confluence.spaceHasCategory(space.getKey(), category)) {
						categorySpaces.add(space);
					}
				}
				spacesByCategory.put(category, categorySpaces);
			}
			macroContext.velocityContextAdd("categories", categoryEntries);
			macroContext.velocityContextAdd("spacesByCategory", spacesByCategory);
		}

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/list-spaces.vm";

	public static final String FILTER_PARAM = "filter";

	public static final String CATEGORIES_PARAM = "categories";

	public static final String EXCLUDE_CATEGORIES_PARAM = "exclude-categories";

	public static final String SHOW_CATEGORIES_PARAM = "show-categories";

	public static final String CATEGORY_NAMES_PARAM = "category-names";

	public static final String SHOW_ARCHIVED_PARAM = "show-archived";

	public static final String SHOW_CATEGORIES_ONLY_PARAM = "show-categories-only";

	public static final String ALL_CATEGORIES_WILDCARD = "@all";

	public static final String FILTER_ALL = "all";

	public static final String FILTER_CATEGORY = "category";

	public static final String FILTER_FAVORITE = "favorites";

	public static final String FILTER_NEW = "new";
}
