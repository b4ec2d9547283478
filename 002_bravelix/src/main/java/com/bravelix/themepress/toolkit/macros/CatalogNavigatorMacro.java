/*
 * Builds an image catalog from attachments found across the spaces selected by the space-filter
 * and key parameters, narrowed by labels and sorted by name, newest or oldest. execute runs the
 * search through ContentSearch, converts the hits to entities at their indexed version and keeps
 * only Attachment objects. It then hands those attachments and the thumbnail size to the
 * catalog-navigator template. oldExecute takes another route: it searches one space by label and
 * sorts the attachments in memory. getImageAttachmentSize reads an attachment as an image to
 * report its dimensions.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchFieldNames;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.CreatedSort;
import com.atlassian.confluence.search.v2.sort.TitleSort;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.AttachmentDateComparator;
import com.atlassian.confluence.util.AttachmentFileNameComparator;
import com.atlassian.renderer.v2.RenderMode;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.search.ContentSearch;
import com.bravelix.core.util.BravelixSize2D;
import com.bravelix.core.util.BravelixString;
import com.google.common.collect.ImmutableSet;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CatalogNavigatorMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME =
		"theme-press/templates/macros/catalog-navigator.vm";

	/**
	 * Parameter names read from the macro's parameters; the *_VALUE constants are the values
	 * compared against space-filter and sort-order.
	 */
	protected static final String SPACE_FILTER_PARAM = "space-filter";
	protected static final String SPACE_KEYS_OR_CATEGORIES_PARAM = "key";
	protected static final String LABELS_PARAM = "labels";
	protected static final String SORT_ORDER_PARAM = "sort-order";
	protected static final String SPECIFIED_KEYS_VALUE = "specified keys";
	protected static final String SORT_NAME_VALUE = "name";
	protected static final String SORT_NEWEST_VALUE = "newest";
	protected static final String SORT_OLDEST_VALUE = "oldest";

	@Override
	public synchronized String execute(Map parameters, String body,
		ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		SearchResults searchResults;
		try {
			List<ContentTypeEnum> contentTypes =
				new ArrayList<ContentTypeEnum>();
			contentTypes.add(ContentTypeEnum.ATTACHMENT);
			String spaceFilter;
			// A key given without a space-filter implies the "specified keys" filter, so key=DOC
			// alone targets DOC. When space-filter is set, it wins and key is only passed along as
			// its argument list.
			if (hasStringValue(SPACE_KEYS_OR_CATEGORIES_PARAM)
				&& !hasStringValue(SPACE_FILTER_PARAM)) {
				spaceFilter = SPECIFIED_KEYS_VALUE;
			} else {
				spaceFilter = stringValue(SPACE_FILTER_PARAM);
			}
			String spaceKeysOrCategories =
				stringValue(SPACE_KEYS_OR_CATEGORIES_PARAM);
			// Sort defaults to name and is compared ignoring case: "Newest" gives
			// CreatedSort.DESCENDING, and any unrecognised value, such as "random", falls through
			// to oldest first.
			String sortParameter = stringValue(SORT_ORDER_PARAM, SORT_NAME_VALUE);
			SearchSort sortOrder;
			if (SORT_NAME_VALUE.equalsIgnoreCase(sortParameter)) {
				sortOrder = TitleSort.ASCENDING;
			} else if (SORT_NEWEST_VALUE.equalsIgnoreCase(sortParameter)) {
				sortOrder = CreatedSort.DESCENDING;
			} else {
				sortOrder = CreatedSort.ASCENDING;
			}
			// The key value is split on commas and passed together with the current space key;
			// labels are read as a comma-separated list.
			searchResults = ContentSearch.searchImagesByDateAndLabel(
				getFieldsToFetch(),
				ContentSearch.spaceCategoryQuery(spaceFilter),
				ContentSearch.inSpaceQuery(spaceFilter,
					BravelixString.splitCommaSeparated(spaceKeysOrCategories),
					getSpace().getKey()),
				null,
				ContentSearch
					.labelsQuery(commaSeparatedListValue(LABELS_PARAM), true, null),
				ContentSearch.subsetResultFilter(0, -1), sortOrder);
		} catch (InvalidSearchException ise) {
			// Search failures surface as a macro error with the localized contentbylabel
			// run-search text, keeping the original exception as the cause.
			throw new MacroExecutionException(
				Confluence.getText("contentbylabel.error.run-search"), ise);
		}
		// Hits are converted at their indexed version, and any entity that is not an Attachment is
		// skipped rather than cast.
		List<Searchable> searchables =
			Confluence.getSearchManager().convertToEntities(searchResults,
				SearchManager.EntityVersionPolicy.INDEXED_VERSION);
		List<Attachment> attachments = new ArrayList<Attachment>();
		for (Searchable searchable : searchables) {
			if (!(searchable instanceof Attachment)) {
				continue;
			}
			attachments.add((Attachment)searchable);
		}
		// Thumbnails default to 130 high and 80 wide when those parameters are unset.
		velocityContextAdd("thumbnail-height", integerValue("thumbnail-height", 130));
		velocityContextAdd("thumbnail-width", integerValue("thumbnail-width", 80));
		velocityContextAdd("attachments", attachments);
		return renderTemplate(TEMPLATE_NAME);
	}

	/**
	 * Searches a single space, key or the current one, for attachments by label, capped at 1000
	 * hits. Each hit is resolved to its attachment through the containing content id and display
	 * title. Hits whose attachment lookup returns null are dropped, and sorting then happens in
	 * memory.
	 */
	public synchronized String oldExecute(Map parameters, String body,
		ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		if (hasStringValue("key")) {
			// An unknown key is rejected with a message naming it before spaceFromValue is
			// reached.
			if (!Confluence.isSpace(stringValue("key"))) {
				throw new MacroExecutionException(
					"Specified space key '" + stringValue("key")
						+ "' does not exist.");
			}
		}
		Space space = hasStringValue("key") ? spaceFromValue("key") : getSpace();
		SearchResults searchResults =
			Confluence.findAttachmentsByLabel(space.getKey(), listValue("labels"),
				1000);
		List<Attachment> attachments = new ArrayList<Attachment>();
		for (SearchResult result : searchResults) {
			AbstractPage abstractPage =
				Confluence.getPageOrBlogPost((String)result.getExtraFields().get(
					"containingContentId"));
			String filename = result.getDisplayTitle();
			Attachment attachment = Confluence.getAttachment(abstractPage, filename);
			if (attachment != null) {
				attachments.add(attachment);
			}
		}
		velocityContextAdd("thumbnail-height", integerValue("thumbnail-height", 130));
		velocityContextAdd("thumbnail-width", integerValue("thumbnail-width", 80));
		String order = stringValue(SORT_ORDER_PARAM, SORT_NAME_VALUE);
		// name sorts by file name in the Confluence locale; newest uses the date comparator as is,
		// and any other value uses its reverse.
		if (SORT_NAME_VALUE.equalsIgnoreCase(order)) {
			Collections.sort(attachments, new AttachmentFileNameComparator(
				Confluence.getLocale()));
		} else if (SORT_NEWEST_VALUE.equalsIgnoreCase(order)) {
			Collections.sort(attachments, new AttachmentDateComparator());
		} else {
			Collections.sort(attachments,
				Collections.reverseOrder(new AttachmentDateComparator()));
		}
		velocityContextAdd("attachments", attachments);
		return renderTemplate(TEMPLATE_NAME);
	}

	/**
	 * The six index fields requested for each hit in execute, passed to createWithDefaultValues.
	 */
	protected ImmutableSet<String> getFieldsToFetch() {
		return SearchFieldNames.createWithDefaultValues(new String[] {
			"title", "urlPath", "space-name", "created",
			"creatorName", "versionComment" });
	}

	/*
	 * -----------------------------------------------------------------------
	 * Handle image attachments
	 * -----------------------------------------------------------------------
	 */

	public BravelixSize2D getImageAttachmentSize(Attachment image) {
		// An attachment that reads back as null yields a 0 by 0 size. Otherwise the size is built
		// with height first and width second, so a 640-wide, 480-high image gives (480, 640).
		BufferedImage bufferedImage;
		bufferedImage = Confluence.readImageAttachment(image);
		BravelixSize2D size =
			(bufferedImage == null) ? new BravelixSize2D(0, 0)
				: new BravelixSize2D(bufferedImage.getHeight(), bufferedImage
					.getWidth());
		if (bufferedImage != null) {
			// Flushing releases the resources held by the decoded image once its dimensions have
			// been copied out.
			bufferedImage.flush();
		}
		bufferedImage = null;
		return size;
	}

	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.INLINE;
	}

	@Override
	public boolean isInline() {
		return true;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

}
