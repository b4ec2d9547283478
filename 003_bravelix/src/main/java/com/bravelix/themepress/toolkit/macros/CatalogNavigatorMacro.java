/*
 * Searches for attached images filtered by space scope, space keys or categories and labels, and
 * renders them as a thumbnail catalog. Parameters decide the space filter and the sort order, and
 * ContentSearch builds and runs the query. The hits are converted to entities, only attachments
 * are kept, and they go to the template with the thumbnail sizes.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchFieldNames;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.CreatedSort;
import com.atlassian.confluence.search.v2.sort.TitleSort;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.themepress.topictree.model.ContentSearch;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.core.util.BravelixString;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CatalogNavigatorMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/catalog-navigator.vm";

	/**
	 * Parameter names read from the macro; the key parameter holds space keys or categories,
	 * depending on the space filter.
	 */
	protected static final String SPACE_FILTER_PARAM = "space-filter";
	protected static final String SPACE_KEYS_OR_CATEGORIES_PARAM = "key";
	protected static final String LABELS_PARAM = "labels";

	protected static final String SORT_ORDER_PARAM = "sort-order";

	// Parameter values
	protected static final String SPECIFIED_KEYS_VALUE = "specified keys";
	/**
	 * Values recognised for sort-order; the check below compares them case-insensitively.
	 */
	protected static final String SORT_NAME_VALUE = "name";
	protected static final String SORT_NEWEST_VALUE = "newest";
	protected static final String SORT_OLDEST_VALUE = "oldest";

	/**
	 * Thumbnail parameter names also serve as the template variable names.
	 */
	protected static final String THUMBNAIL_HEIGHT_PARAM = "thumbnail-height";
	protected static final String THUMBNAIL_WIDTH_PARAM = "thumbnail-width";
	protected static final String THUMBNAIL_MARGIN_PARAM = "thumbnail-margin";

	@SuppressWarnings("unchecked")
	@Override
	public String execute(@SuppressWarnings("rawtypes") Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

		SearchResults searchResults;
		try {
			List<ContentTypeEnum> contentTypes = new ArrayList<ContentTypeEnum>();
			contentTypes.add(ContentTypeEnum.ATTACHMENT);

			String spaceFilter;
			if (macroContext.hasStringValue(SPACE_KEYS_OR_CATEGORIES_PARAM)
					&& !macroContext.hasStringValue(SPACE_FILTER_PARAM)) {
				// Keys given without a space filter are treated as specified keys
				spaceFilter = SPECIFIED_KEYS_VALUE;
			} else {
				// May be null when neither filter nor keys are given; ContentSearch decides how to
				// treat it.
				spaceFilter = macroContext.stringValue(SPACE_FILTER_PARAM);
			}

			String spaceKeysOrCategories = macroContext.stringValue(SPACE_KEYS_OR_CATEGORIES_PARAM);
			// Without a sort-order, results are sorted by title.
			String sortParameter = macroContext.stringValue(SORT_ORDER_PARAM, SORT_NAME_VALUE);

			SearchSort sort;
			// Only name and newest are tested; oldest, and any unrecognised value such as
			// "latest", falls through to oldest first. For example, "Newest" matches and sorts by
			// creation date, newest first.
			if (SORT_NAME_VALUE.equalsIgnoreCase(sortParameter)) {
				sort = TitleSort.ASCENDING;
			} else if (SORT_NEWEST_VALUE.equalsIgnoreCase(sortParameter)) {
				sort = CreatedSort.DESCENDING;
			} else {
				sort = CreatedSort.ASCENDING;
			}

			// Main search call
			searchResults = ContentSearch.searchImagesByDateAndLabel(getFieldsToFetch(),
					ContentSearch.spaceCategoryQuery(spaceFilter),
					ContentSearch.inSpaceQuery(spaceFilter, BravelixString.splitCommaSeparated(spaceKeysOrCategories),
							macroContext.getSpace().getKey()), null,
					ContentSearch.labelsQuery(macroContext.commaSeparatedListValue(LABELS_PARAM), true, null), null,
					null, sort);

		} catch (InvalidSearchException ise) {
			// A search the engine rejects becomes a MacroExecutionException carrying the localised
			// message and the original cause.
			throw new MacroExecutionException(Confluence.getText("contentbylabel.error.run-search"), ise);
		}
		// Hits are loaded at the version held in the index, not the latest stored version.
		List<Searchable> searchables = Confluence.getSearchManager().convertToEntities(searchResults,
				SearchManager.EntityVersionPolicy.INDEXED_VERSION);

		List<Attachment> attachments = new ArrayList<Attachment>();
		for (Searchable searchable : searchables) {
			// Any non-attachment entity is skipped, so the template receives only Attachment
			// objects.
			if (!(searchable instanceof Attachment)) {
				continue;
			}
			attachments.add((Attachment) searchable);
		}

		// Thumbnail sizes default to height 130, width 80 and margin 0 when the parameters are
		// absent.
		macroContext.velocityContextAdd(THUMBNAIL_HEIGHT_PARAM, BravelixNumber.parseInteger(macroContext.stringValue(
				THUMBNAIL_HEIGHT_PARAM, "130")));
		macroContext.velocityContextAdd(THUMBNAIL_WIDTH_PARAM, BravelixNumber.parseInteger(macroContext.stringValue(
				THUMBNAIL_WIDTH_PARAM, "80")));
		macroContext.velocityContextAdd(THUMBNAIL_MARGIN_PARAM, BravelixNumber.parseInteger(macroContext.stringValue(
				THUMBNAIL_MARGIN_PARAM, "0")));
		macroContext.velocityContextAdd("attachments", attachments);
		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	/**
	 * Protected, so a subclass can change which index fields are fetched. The six extra field
	 * names are added to the default set, and the HashSet ignores any already present.
	 */
	protected Set<String> getFieldsToFetch() {
		Set<String> fieldNames = new HashSet<String>(SearchFieldNames.withDefaultValues());
		fieldNames.add("title");
		fieldNames.add("urlPath");
		fieldNames.add("space-name");
		fieldNames.add("created");
		fieldNames.add("creatorName");
		fieldNames.add("versionComment");
		return fieldNames;
	}

	/**
	 * Reports inline, matching getOutputType below.
	 */
	public boolean isInline() {
		return true;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
