/*
 * Shows blocks of content taken from another page and rotated in the browser. The source page is
 * required, must differ from the current page and must be readable. Its blocks are read through
 * PageWrapper, rewritten as rendered-content-block macros and rendered together into one HTML
 * string. A starting block is then chosen, and the template gets block ids, delays and thumbnail
 * sizes.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.confluence.MacroParser;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.core.util.SafeId;
import com.bravelix.themepress.model.PageWrapper;

import java.util.List;
import java.util.Map;

public class RotateContentMacro extends BravelixNoBodyMacro {

    /**
     * Hyphenated names are macro parameters. SOURCE_PAGE_ID and CURRENT_BLOCK are camel-case keys
     * used only as template context entries.
     */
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


    public static final String TEMPLATE_NAME =
        "theme-press/templates/macros/rotate-content.vm";

    @Override
    public synchronized String execute(
        @SuppressWarnings("rawtypes") Map parameters,
        String body,
        ConversionContext conversionContext)
        throws MacroExecutionException {
        
        super.execute(parameters, body, conversionContext);
        
        // A generated id lets several rotators on one page be told apart.
        velocityContextAdd("rotate-content-id", SafeId.safeId("rotate-content-"));

        // No default page is used, so a missing or unresolved source-page is an error, reported
        // with the localized parameter label.
        AbstractPage page = pageFromValue(SOURCE_PAGE, null);
        if (page == null) {
            throw new MacroExecutionException(
                Confluence.getText("com.bravelix.macro.parameter.page.not.found",
                    new Object[] { Confluence.getText(
                        "com.bravelix.themepress.rotate-content.param.source-page.label") }));
        }
        // The source may not be the page the macro is on.
        if (page.equals(getPage())) {
            throw new MacroExecutionException(
                Confluence.getText("com.bravelix.macro.cannot.reference.its.own.page"));
        }
        // The permission check comes before any block is read, so an unreadable page exposes
        // nothing.
        if (!Confluence.canRead(page)) {
            throw new MacroExecutionException(
                Confluence.getText("bravelix.config.insufficient.permissions"));
        }

        boolean renderWithoutBlocks = booleanValue(RENDER_WITHOUT_BLOCKS);

        List<MacroDefinition> blocks;
        PageWrapper wrapper = PageWrapper.get(page);
        try {
            // ensureLayer runs before blocks and blockIds are read. Any exception from these
            // steps, including rendering, is wrapped with its cause.
            wrapper.ensureLayer();
            blocks = wrapper.blocks();
            velocityContextAdd("blockIds", wrapper.blockIds());
            // Every block is rendered, not only the starting one, and in the source page's
            // context, so the template gets all the markup in one string.
            velocityContextAdd("renderedBlocksHTML", Confluence.render(
                macrosAsStorageFormat(page, blocks, renderWithoutBlocks), page));
        } catch (Exception ex) {
            throw new MacroExecutionException("Unable to read blocks on the source page.", ex);
        }

        // The empty check comes after rendering, so a page with no blocks still goes through the
        // render call before failing.
        if (blocks == null || blocks.isEmpty()) {
            throw new MacroExecutionException("The source page contains no content blocks.");
        }
        // non-random always starts at the first block; otherwise BravelixNumber.randomIndex picks
        // the start.
        MacroDefinition currentMacro = blocks.get(
            booleanValue(NON_RANDOM) ? 0 : BravelixNumber.randomIndex(blocks));
        // Thumbnail sizes default to "36" and stay strings; they are not parsed here.
        velocityContextAdd(THUMBNAIL_HEIGHT, stringValue(THUMBNAIL_HEIGHT, "36"));
        velocityContextAdd(THUMBNAIL_WIDTH, stringValue(THUMBNAIL_WIDTH, "36"));
        // nonRandom is added only when true, but renderWithoutBlocks is always set, to "true" or
        // "false".
        if (booleanValue(NON_RANDOM)) {
            velocityContextAdd("nonRandom", "true");
        }
        
        if (renderWithoutBlocks) {
            velocityContextAdd("renderWithoutBlocks", "true");
        } else {
            velocityContextAdd("renderWithoutBlocks", "false");
        }
        
        // When initial-delay is missing it copies delay; e.g. delay 5 gives initial-delay "5".
        // When it is set, nothing is added here.
        if (!hasStringValue(INITIAL_DELAY)) {
            velocityContextAdd(INITIAL_DELAY, stringValue(DELAY));
        }
        velocityContextAdd(SOURCE_PAGE_ID, page.getId());
        // The block id comes from the same wrapper that supplied blockIds, so it matches one of
        // those ids.
        velocityContextAdd(CURRENT_BLOCK, wrapper.getId(currentMacro));
        return renderTemplate(TEMPLATE_NAME);
    }

    /**
     * Renames each definition to rendered-content-block through MacroParser, marks it
     * render-without-blocks when asked, and joins their storage-format strings in list order.
     * Exceptions are passed up to execute, which wraps them.
     */
    protected String macrosAsStorageFormat(
        AbstractPage page,
        List<MacroDefinition> macros,
        boolean renderWithoutBlocks) throws Exception {
        
        StringBuilder result = new StringBuilder();
        for (MacroDefinition macro : macros) {
            MacroParser.setName(macro, "rendered-content-block");
            if (renderWithoutBlocks) {
                MacroParser.setBooleanParameter(
                    macro, RENDER_WITHOUT_BLOCKS, true, page);
            }
            result.append(MacroParser.macroAsStorageFormat(page, macro));
        }
        return result.toString();
    }

    @Override
    public OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

}
