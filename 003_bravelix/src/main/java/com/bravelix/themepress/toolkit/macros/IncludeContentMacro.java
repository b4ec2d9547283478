/*
 * Pulls content blocks from other pages and renders them inline on this one. Either a single page
 * is named, or pages are found by label, optionally within a space and minus those with excluded
 * labels. Each page goes through renderBlocks, which appends its rendered blocks to a shared
 * buffer that becomes the template's body.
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
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.MacroParser;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixList;
import com.bravelix.themepress.model.PageWrapper;

import java.util.List;
import java.util.Map;

public class IncludeContentMacro extends BravelixNoBodyMacro {

	static public final String TEMPLATE_NAME = "theme-press/templates/macros/include-content.vm";

	static public final String PAGE = "page";
	static public final String LABELS = "labels";
	static public final String EXCLUDE_LABELS = "exclude-labels";
	static public final String SPACE_KEY = "key";
	static public final String NAMES = "block-names";
	static public final String RENDER_WITHOUT_BLOCKS = "render-without-blocks";
	static public final String RETAIN_BORDERS = "retain-borders";
	static public final String RETAIN_BLOCK_WIDTH = "retain-block-width";

	public String execute(Map params, String body, ConversionContext context)
			throws MacroExecutionException {
		super.execute(params, body, context);
		BravelixMacroContext macroContext = new BravelixMacroContext(params, body,	context);

		// At least one of page or labels must be set. When a page is given it wins, and labels are
		// used only when no page is given.
		if (!macroContext.hasStringValue(PAGE) &&
			!macroContext.hasStringValue(LABELS)) {
			throw new MacroExecutionException("Missing parameter: Page title or labels");
		}

		AbstractPage page = macroContext.pageFromValue(PAGE, null);
		if (macroContext.hasStringValue(PAGE) && page == null) {
			throw new MacroExecutionException("Couldn't find page: " + macroContext.stringValue(PAGE));
		}

		// Stops a page from including its own blocks through the page parameter; the label search
		// skips the current page separately below.
		if (page == macroContext.getPage()) {
			throw new MacroExecutionException("Including content from " +
					"the current page is not allowed.");
		}

		// Render nothing if the user can't read the included page
		if (page != null && !Confluence.canRead(page)) {
			return "";
		}

		StringBuilder bodies = new StringBuilder();
		// An empty block-names list means every block on each page is included.
		List<String> blockNames = macroContext.commaSeparatedListValue(NAMES);
		boolean renderWithoutBlocks = macroContext.booleanValue(RENDER_WITHOUT_BLOCKS);
		boolean retainBorders = macroContext.booleanValue(RETAIN_BORDERS);
		boolean retainBlockWidth = macroContext.booleanValue(RETAIN_BLOCK_WIDTH);

		try {
			if (page != null) {
				renderBlocks(bodies, page, blockNames, renderWithoutBlocks, retainBorders, retainBlockWidth);
			} else {
				String spaceKey = macroContext.stringValue(SPACE_KEY);
				Space space = null;

				if (macroContext.hasStringValue(SPACE_KEY)) {
					// The special key @current selects the space of the page being rendered. Any
					// other key is looked up, and an unknown key fails just below.
					space = spaceKey.equals("@current") ? macroContext.getSpace() :
									macroContext.spaceFromValue(SPACE_KEY);
				}

				if (macroContext.hasStringValue(SPACE_KEY) && space == null) {
					throw new MacroExecutionException("Invalid space key: " +
														macroContext.stringValue(SPACE_KEY));
				}

				if (space != null) {
					spaceKey = space.getKey();
				}

				// With no space key, spaceKey stays null and is passed on as null. At most 200
				// label matches are fetched.
				SearchResults pages = Confluence.findPagesByLabel(spaceKey,
						macroContext.listValue(LABELS), 200);
				List<String> excludeLabels = macroContext.listValue(EXCLUDE_LABELS);
				for (SearchResult entity : pages.getAll()) {
					page = Confluence.getPageOrBlogPost(entity);
					// Skips results that resolve to no page, the current page itself, and pages
					// carrying any excluded label.
					if (page != null && !page.equals(macroContext.getPage()) &&
							!Confluence.hasAnyLabel(page, excludeLabels)) {
						renderBlocks(bodies, page, blockNames, renderWithoutBlocks, retainBorders, retainBlockWidth);
					}
				}
			}
		} catch (Exception ex) {
			// page here is the last page worked on, or null if the failure came before any page
			// was assigned.
			BravelixLog.logError("Couldn't read content blocks on " + page, ex);
			throw new MacroExecutionException("Couldn't read content blocks on " + page, ex);
		}

		macroContext.velocityContextAdd("body", bodies.toString());
		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	/**
	 * Appends the rendered blocks of one page to bodies. Each chosen block is renamed to
	 * rendered-content-block and given optional flags before Confluence.render, and these changes
	 * are made on the block definitions themselves.
	 */
	protected void renderBlocks(StringBuilder bodies, AbstractPage page, List<String> blockNames,
			boolean renderWithoutBlocks, boolean retainBorders, boolean retainBlockWidth) throws Exception {
		PageWrapper pw = PageWrapper.get(page);
		BravelixList result = new BravelixList();
		for (MacroDefinition block : pw.blocksForced()) {
			if (blockNames.isEmpty() || blockNames.contains(pw.getName(block))) {
				MacroParser.setName(block, "rendered-content-block");
				if(renderWithoutBlocks) {
					MacroParser.setParameter(block, "bravelix-content-block-include", "true", page);	
				}
				if(retainBorders) {
					MacroParser.setParameter(block, "retain-borders", "true", page);
				}
				if(retainBlockWidth) {
					// The width comes from the column macro that holds this block, found by the
					// block's id.
					MacroDefinition column = pw.columnMacroForBlock(pw.getId(block));
					String width = MacroParser.getStringParameter(column, "width");
					MacroParser.setParameter(block, "block-width", width, page);
				}
				String content = Confluence.render(block, page);
				result.add(content);
			}
		}
		// Separators from join apply only within one page's blocks. The output of successive pages
		// is appended directly one after another.
		bodies.append(result.join("<p class='include-content-separator'></p>"));		
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

}
