/*
 * Renders, inline, the content of pages in a given space that carry given labels. execute checks
 * the space key and takes the labels from the labels parameter or, when match-labels is set, from
 * the current page. It then searches the space by those labels, filters the hits and may limit
 * them, renders each page's chosen sections to one string, and hands the list to the Velocity
 * template as renderedPages.
 */
package com.bravelix.themepress.architect.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.confluence.CreateDateSortOrder;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.themepress.model.PageWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class IncludeMultiPageContentMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME = "bravelix-architect/templates/include-multi-page-content.vm";
	public static final String SPACE_KEY = "spacekey";
	public static final String LABELS = "labels";
	public static final String MATCH_LABELS = "match-labels";
	public static final String RENDER_WITHOUT_SECTIONS = "render-without-sections";
	public static final String SECTION_NAMES = "section-names";
	public static final String MAX_PAGES = "max";

	@Override
	synchronized public String execute(Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);

		if (!Confluence.isSpace(stringValue(SPACE_KEY)))
			throw new MacroExecutionException("Specified space key '"
					+ stringValue(SPACE_KEY) + "' does not exist.");

		// Build up the list of labels to search for.
		List<String> labelNames = booleanValue(MATCH_LABELS) ? Confluence
				.getLabelNames(getPage()) : listValue(LABELS);
		if (labelNames.isEmpty())
			throw new MacroExecutionException("No page labels specified.");

		// Turn the list of label names into a list of Label objects.
		List<Label> labels = Confluence.getLabelManager()
				.getLabels(labelNames);
		// This checks the resolved Label objects, not the names checked above, so names that
		// resolve to no labels fail here.
		if (labels.isEmpty())
			throw new MacroExecutionException(
					"None of the specified labels exist.");

		Page selected = null;
		List<Page> found = new ArrayList<Page>();
		List results = Confluence.searchPagesByLabel(stringValue(SPACE_KEY),
				labels);
		// Only Page results are kept, and deleted pages and the page this macro sits on are
		// skipped.
		for (Object result : results) {
			if (result instanceof Page) {
				Page page = (Page) result;
				if (!page.isDeleted() && getPage() != page) {
					found.add(page);
				}
			}
		}

		// A max that is given but is not an integer fails here. When max is absent, the
		// integerValue result below goes unused, because each use of max also checks
		// hasStringValue.
		if (hasStringValue(MAX_PAGES)
				&& !isInteger(stringValue(MAX_PAGES)))
			throw new MacroExecutionException(
					"Invalid max page length value specified: '"
							+ stringValue(MAX_PAGES) + "'");

		int max = integerValue(MAX_PAGES);
		// With max 3 and five pages found, the pages are sorted by creation date and the first
		// three are kept. A max of 0 or below means no sorting and no limit.
		if (hasStringValue(MAX_PAGES) && max > 0) {
			Collections.sort(found, new CreateDateSortOrder(true));
			if (found.size() > max) {
				found = found.subList(0, max);
			}
		}

		List<String> renderedPages = new ArrayList<String>();
		try {
			// Each page's entry is its sections named by section-names (all when none is named),
			// rendered.
			for (Page page : found) {
				// This is set before rendering so the error below names the page whose sections
				// failed.
				selected = page;
				String renderedContent = String.join("", PageWrapper.get(page)
						.renderBlocks(listValue(SECTION_NAMES),
								booleanValue(RENDER_WITHOUT_SECTIONS)));
				renderedPages.add(renderedContent);
			}
		} catch (Exception ex) {
			throw new MacroExecutionException("Failed to render page section contents: "
					+ selected, ex);
		}
		velocityContextAdd("renderedPages", renderedPages);

		return renderTemplate(TEMPLATE_NAME);
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

}
