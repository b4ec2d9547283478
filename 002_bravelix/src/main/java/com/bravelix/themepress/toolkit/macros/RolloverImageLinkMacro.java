/*
 * Renders an image link whose picture swaps on hover. Both images are attachments on one page: the
 * page parameter, or the current page. Each named attachment is checked before anything is
 * rendered, the link target comes from the link, url and selector parameters, and the template
 * gets pixel sizes and the page.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

/**
 * Shows an image link whose image is replaced on mouse hover.
 */
public class RolloverImageLinkMacro extends BravelixNoBodyMacro {

    /**
     * These three names go to handleComplexLinkValues for the link target. They are separate from
     * the page parameter, which only picks where the images are attached.
     */
    public static final String PAGE_PARAM = "link";
    public static final String URL_PARAM = "url";
    public static final String SELECTOR_PARAM = "selector";
    public static final String TEMPLATE_NAME =
        "theme-press/templates/macros/rollover-image-link.vm";

    @Override
    public synchronized String execute(
        @SuppressWarnings("rawtypes") Map parameters,
        String body,
        ConversionContext conversionContext) throws MacroExecutionException {
        super.execute(parameters, body, conversionContext);
        
        // image is required, and hover is optional.
        if (!hasStringValue("image")) {
            throw new MacroExecutionException("No image specified.");
        }
        // page falls back to the current page, so attachment lookups below always have a page to
        // search.
        AbstractPage page = pageFromValue("page", getPage());
        velocityContextAdd("page", page);
        String image = stringValue("image");
        if (!Confluence.pageHasAttachment(page, image)) {
            throw new MacroExecutionException(image + " not found on " + page);
        }
        String hover = stringValue("hover");
        // Both attachments are looked up on the same page, so a hover image attached elsewhere
        // fails with "<name> not found on <page>".
        if (BravelixString.isSet(hover) && !Confluence.pageHasAttachment(page, hover)) {
            throw new MacroExecutionException(hover + " not found on " + page);
        }
        
        // The true flag is passed as is; what it switches is decided in the base macro.
        handleComplexLinkValues(PAGE_PARAM, URL_PARAM, SELECTOR_PARAM, true);
        velocityContextAdd("height", pixelSize("height"));
        velocityContextAdd("width", pixelSize("width"));
        return renderTemplate(TEMPLATE_NAME);
    }

    @Override
    public OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

}
