/*
 * Shows one content block taken from another page and gives the template every block of that page.
 * The source page must exist, differ from the current page and be readable. Its block macros are
 * read, renamed to rendered-content-block and rendered together as HTML. A starting block is then
 * chosen, either the first or a random one, and the delays, thumbnail sizes and flags are added
 * for the template.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.MacroParser;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.themepress.model.PageWrapper;

import java.util.List;
import java.util.Map;

public class RotateContentMacro extends BravelixNoBodyMacro {
	
	public static final String SOURCE_PAGE = "source-page";
	public static final String SOURCE_PAGE_ID = "sourcePageId";
	public static final String DELAY = "delay";
	public static final String INITIAL_DELAY = "initial-delay";
	public static final String NON_RANDOM = "non-random";
	public static final String DISPLAY_THUMBNAILS = "display-thumbnails";
	public static final String THUMBNAIL_WIDTH = "thumbnail-width";
	public static final String THUMBNAIL_HEIGHT = "thumbnail-height";
	public static final String CURRENT_BLOCK = "currentBlockId";
	public static final String RENDER_WITHOUT_BLOCKS = "render-without-blocks";
	public static final String BODY = "body";
	
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/rotate-content.vm";

	@SuppressWarnings("unchecked")
	public String execute(Map parameters, String body, ConversionContext context)
		throws MacroExecutionException {
		super.execute(parameters, body, context);
		BravelixMacroContext bravelix
		= new BravelixMacroContext(parameters, body, context);
		bravelix.velocityContextAdd("rotate-content-id", localSafeId("rotate-content-"));

		AbstractPage sourcePage
			= bravelix.pageFromValue(SOURCE_PAGE, null);
		if (sourcePage == null) {
			throw new MacroExecutionException(Confluence.getText(
				"com.bravelix.macro.parameter.page.not.found",
				new Object[]{Confluence.getText(
				"com.bravelix.themepress.rotate-content.param.source-page.label")}));
		}
		if (sourcePage.equals(bravelix.getPage())) {
			throw new MacroExecutionException(
				Confluence.getText(
				"com.bravelix.macro.cannot.reference.its.own.page"));
		}
		if (!Confluence.canRead(sourcePage)) {
			throw new MacroExecutionException(Confluence.getText(
				"bravelix.config.insufficient.permissions"));
		}
		boolean renderWithoutBlocks = bravelix.booleanValue(RENDER_WITHOUT_BLOCKS);
		PageWrapper sourcePageWrapper = PageWrapper.get(sourcePage);
		List<MacroDefinition> blocks;
		try {
			// ensureLayer is called before blocks and blockIds are read from the wrapper. Any
			// exception in this group, including one from rendering, becomes a single macro error.
			sourcePageWrapper.ensureLayer();
			blocks = sourcePageWrapper.blocks();
			bravelix.velocityContextAdd("blockIds", sourcePageWrapper.blockIds());
			// Every block is rendered up front into one HTML string, so the template holds all of
			// them and not only the starting one.
			bravelix.velocityContextAdd("renderedBlocksHTML",
				Confluence.render(macrosAsStorageFormat(
					sourcePage,blocks, renderWithoutBlocks), sourcePage));
		}
		catch (Exception ex) {
			throw new MacroExecutionException("Unable to read blocks on the " +
				"source page.", ex);
		}
		// An empty block list is detected only after the render call and still fails the macro.
		if (blocks.isEmpty()) {
			throw new MacroExecutionException("The source page contains no content blocks.");
		}
		// With non-random set, the first block starts; otherwise randomIndex picks a position in
		// the list, for example one of 0 to 2 when there are three blocks.
		MacroDefinition macroDefinition = blocks.get(bravelix.booleanValue(NON_RANDOM)
			? 0 : BravelixNumber.randomIndex(blocks));

		// Thumbnail sizes pass through as strings and default to "36".
		bravelix.velocityContextAdd(
			THUMBNAIL_HEIGHT, bravelix.stringValue(THUMBNAIL_HEIGHT, "36"));
		bravelix.velocityContextAdd(
			THUMBNAIL_WIDTH, bravelix.stringValue(THUMBNAIL_WIDTH, "36"));
		if (bravelix.booleanValue(NON_RANDOM)) {
			bravelix.velocityContextAdd("nonRandom", "true");
		}
		if (renderWithoutBlocks) {
			bravelix.velocityContextAdd("renderWithoutBlocks", "true");
		} else {
			bravelix.velocityContextAdd("renderWithoutBlocks", "false");
		}
		// When initial-delay is absent, the template gets the delay value under the initial-delay
		// key.
		if (!bravelix.hasStringValue(INITIAL_DELAY)) {
			bravelix.velocityContextAdd(INITIAL_DELAY, bravelix.stringValue(DELAY));
		}
		bravelix.velocityContextAdd(SOURCE_PAGE_ID, sourcePage.getId());
		// The current block id is the wrapper's id for the chosen starting block.
		bravelix.velocityContextAdd(CURRENT_BLOCK,
			sourcePageWrapper.getId(macroDefinition));
		return renderTemplate(TEMPLATE_NAME, bravelix);
	}
	
	/**
	 * Changes each block definition in place by renaming it to rendered-content-block and, when
	 * rendering without blocks, setting that flag on it, then joins their storage-format output.
	 * The caller's list holds the changed definitions afterward.
	 */
	protected String macrosAsStorageFormat(
		AbstractPage page, List<MacroDefinition> blocks, boolean renderWithoutBlocks) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (MacroDefinition block : blocks) {
			MacroParser.setName(block, "rendered-content-block");
			if (renderWithoutBlocks)
				MacroParser.setBooleanParameter(block, RENDER_WITHOUT_BLOCKS, true, page);
			sb.append(MacroParser.macroAsStorageFormat(page, block));
		}
		return sb.toString();
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

}
