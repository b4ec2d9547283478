/*
 * Pulls content blocks from other pages into the current one. The source is either the single page
 * named by page or, when none is named, each page found by label search, optionally limited to one
 * space and filtered by exclude-labels. renderBlocks adds each source page's selected blocks to
 * one shared StringBuilder, and its text becomes body in the template. The current page is never
 * included, and a named page the user cannot read gives empty output.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.renderer.v2.RenderMode;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.confluence.MacroParser;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixList;
import com.bravelix.themepress.model.PageWrapper;

import java.util.List;
import java.util.Map;

public class IncludeContentMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/include-content.vm";
	public static final String PAGE = "page";
	public static final String LABELS = "labels";
	public static final String EXCLUDE_LABELS = "exclude-labels";
	public static final String SPACE_KEY = "key";
	public static final String NAMES = "block-names";
	public static final String RENDER_WITHOUT_BLOCKS = "render-without-blocks";
	public static final String RETAIN_BORDERS = "retain-borders";
	public static final String RETAIN_BLOCK_WIDTH = "retain-block-width";

	protected AbstractPage includePage;

	@Override
	public synchronized String execute(@SuppressWarnings("rawtypes") Map parameters,
			String bodyText, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, bodyText, conversionContext);
		// At least one of page or labels must be set; page wins when both are, since labels are
		// searched only when no page was resolved.
		if (!hasStringValue(PAGE) && !hasStringValue(LABELS)) {
			throw new MacroExecutionException("Missing parameter: Page title or labels");
		}
		AbstractPage includePage = pageFromValue(PAGE, null);
		if (hasStringValue(PAGE) && includePage == null) {
			throw new MacroExecutionException("Couldn't find page: "
					+ stringValue(PAGE));
		}
		if (includePage == getPage()) {
			// Don't let a page render itself.
			throw new MacroExecutionException(
					"Including content from the current page is not allowed.");
		}
		// An unreadable named page gives empty output rather than an error or its content.
		if (includePage != null && !Confluence.canRead(includePage)) {
			return "";
		}

		StringBuilder renderedCode = new StringBuilder();
		List<String> names = commaSeparatedListValue(NAMES);
		final boolean renderWithoutBlocks = booleanValue(RENDER_WITHOUT_BLOCKS);
		final boolean retainBorders = booleanValue(RETAIN_BORDERS);
		final boolean retainBlockWidth = booleanValue(RETAIN_BLOCK_WIDTH);
		try {
			if (includePage != null) {
				renderBlocks(renderedCode, includePage, names,
						renderWithoutBlocks, retainBorders, retainBlockWidth);
			} else {
				// Search by label.
				String spaceKey = stringValue(SPACE_KEY);
				Space space = null;
				if (hasStringValue(SPACE_KEY)) {
					// The literal @current selects the space of the page being rendered; any other
					// value is looked up as a space key.
					space = spaceKey.equals("@current") ?
						getSpace() :
						spaceFromValue(SPACE_KEY);
				}
				if (hasStringValue(SPACE_KEY) && space == null) {
					throw new MacroExecutionException("Invalid space key: "
							+ stringValue(SPACE_KEY));
				}
				if (space != null) {
					// Replaces the raw parameter with the resolved space's key before the search;
					// with no key parameter, spaceKey stays null and null is passed.
					spaceKey = space.getKey();
				}

				// Label search results are capped at 200.
				SearchResults searchResults = Confluence.findPagesByLabel(
						spaceKey, listValue(LABELS), 200);
				List<String> excludeLabels = listValue(EXCLUDE_LABELS);
				for (SearchResult searchResult : searchResults.getAll()) {
					includePage = Confluence.getPageOrBlogPost(searchResult);
					// Skip pages carrying any excluded label.
					// Skip the current page so it doesn't render itself.
					if (includePage != null && !includePage.equals(getPage())
							&& !Confluence.hasAnyLabel(includePage, excludeLabels)) {
						renderBlocks(renderedCode, includePage, names,
								renderWithoutBlocks, retainBorders, retainBlockWidth);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including the invalid space key above, is logged and rethrown wrapped;
			// the message names includePage, which on the label path is the last page fetched and
			// may be null.
			BravelixLog.logError("Couldn't read content blocks on " + includePage, e);
			throw new MacroExecutionException(
					"Couldn't read content blocks on " + includePage, e);
		}
		velocityContextAdd("body", renderedCode.toString());
		return renderTemplate(TEMPLATE_NAME);
	}

	/**
	 * Renders the blocks of one page and appends them to renderedCode. An empty names list selects
	 * every block; otherwise only blocks whose name is listed are used. Each selected block is
	 * renamed rendered-content-block and may gain retain-borders and a block-width taken from its
	 * column. It is then rendered either as the full macro or as just its body text.
	 */
	protected void renderBlocks(StringBuilder renderedCode, AbstractPage page,
			List<String> names, boolean renderWithoutBlocks,
			boolean retainBorders, boolean retainBlockWidth)
			throws Exception {
		PageWrapper wrapper = PageWrapper.get(page);
		BravelixList<String> renderedBlocks = new BravelixList<String>();
		for (MacroDefinition block : wrapper.blocksForced()) {
			// Check to see if the name parameter matters.
			if (names.isEmpty() || names.contains(wrapper.getName(block))) {
				MacroParser.setName(block, "rendered-content-block");
				if (retainBorders) {
					MacroParser.setParameter(block, "retain-borders", "true", page);
				}
				if (retainBlockWidth) {
					MacroDefinition column = wrapper.columnMacroForBlock(wrapper.getId(block));
					String width = MacroParser.getStringParameter(column, "width");
					MacroParser.setParameter(block, "block-width", width, page);
				}
				String renderedContent;
				if (renderWithoutBlocks) {
					renderedContent =
						Confluence.render(block.getBodyText(), page);
				} else {
					renderedContent =
						Confluence.render(block, page);
				}
				renderedBlocks.add(renderedContent);
			}
		}
		// Separators sit only between blocks of this page, and the next page's output is appended
		// straight after; for example, pages with blocks A1, A2 and B1 give A1, separator, A2, B1.
		renderedCode.append(renderedBlocks.join(
				"<p class='include-content-separator'></p>"));
	}

	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.INLINE;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
