/*
 * Builds rich link content, either fetched from a web address or looked up for a page, and renders
 * it as inline markup. Explicit macro parameters then override the fetched title, description,
 * image and site logo. Image and logo values are resolved as URLs, optionally against attachments
 * on another page. Every override is applied after the base content is obtained, so the fetched
 * values only supply defaults.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.themepress.html.RichLinkContent;
import com.bravelix.themepress.html.RichLinkContentCacheAccessor;

import java.util.Map;

/**
 * Parameter names below are the keys read from the macro's parameter map.
 */
public class DefineRichLinkMacro extends BravelixNoBodyMacro {
    // ~ Static fields/initializers
    // ============================================================

    public static final String PAGE_PARAM = "link";
    public static final String URL_PARAM = "url";
    public static final String TITLE_PARAM = "title";
    public static final String DESCRIPTION_PARAM = "description";
    public static final String IMAGE_PARAM = "image";
    public static final String IMAGE_LOCATION_PARAM = "image-location";
    public static final String SITE_LOGO_PARAM = "site-logo";
    public static final String LOGO_LOCATION_PARAM = "site-logo-location";

    // ~ Methods
    // ================================================================================

    @Override
    public String execute(Map parameters, String body,
            ConversionContext conversionContext) throws MacroExecutionException {
        // The superclass call runs before the context is built, as in the other macros here.
        super.execute(parameters, body, conversionContext);
        BravelixMacroContext macroContext = new BravelixMacroContext(parameters,
                body, conversionContext);

        RichLinkContent richLinkContent = null;
        // The URL parameter is checked first, so when both url and link are given the web address
        // wins and the page is ignored.
        if (macroContext.hasStringValue(DefineRichLinkMacro.URL_PARAM)) {
            richLinkContent = RichLinkContent.wget(
                    macroContext.stringValue(DefineRichLinkMacro.URL_PARAM));
        } else if (macroContext.hasStringValue(DefineRichLinkMacro.PAGE_PARAM)) {
            // Page content comes from a shared cache rather than a fresh fetch.
            richLinkContent = RichLinkContentCacheAccessor
                    .getRichLinkContentCache().getRichLinkContent(
                            macroContext.pageFromValue(
                                    DefineRichLinkMacro.PAGE_PARAM));

        } else {
            // With neither source given there is nothing to render, so the macro fails with this
            // message instead of producing an empty link.
            throw new MacroExecutionException(
                    "Must input either a page title or web address to render rich link.");
        }

        // These stay null when no location parameter is given, and the null is passed on to
        // getImageUrl.
        AbstractPage imageAttachmentPage = null;
        AbstractPage logoAttachmentPage = null;
        if (macroContext
                .hasStringValue(DefineRichLinkMacro.IMAGE_LOCATION_PARAM)) {
            // The current page is passed as the fallback when the named page cannot be resolved.
            imageAttachmentPage = macroContext
                    .pageFromValue(
                            DefineRichLinkMacro.IMAGE_LOCATION_PARAM,
                            macroContext.getPage());
        }
        if (macroContext
                .hasStringValue(DefineRichLinkMacro.LOGO_LOCATION_PARAM)) {
            logoAttachmentPage = macroContext.pageFromValue(
                    DefineRichLinkMacro.LOGO_LOCATION_PARAM,
                    macroContext.getPage());
        }
        if (macroContext.hasStringValue(DefineRichLinkMacro.TITLE_PARAM)) {
            // Title and description overrides replace whatever the fetch or cache produced.
            richLinkContent.setTitle(
                    macroContext.stringValue(DefineRichLinkMacro.TITLE_PARAM));
        }
        if (macroContext.hasStringValue(DefineRichLinkMacro.DESCRIPTION_PARAM)) {
            richLinkContent.setDescription(macroContext.stringValue(
                    DefineRichLinkMacro.DESCRIPTION_PARAM));
        }
        if (macroContext.hasStringValue(DefineRichLinkMacro.IMAGE_PARAM)) {
            // The image value is turned into a URL, looking on the image location page when one
            // was named.
            richLinkContent
                    .setImage(macroContext
                            .getImageUrl(
                                    macroContext
                                            .stringValue(
                                                    DefineRichLinkMacro.IMAGE_PARAM),
                                    imageAttachmentPage));
        }
        if (macroContext.hasStringValue(DefineRichLinkMacro.SITE_LOGO_PARAM)) {
            // The site logo is resolved the same way as the image, but against its own location
            // page.
            richLinkContent
                    .setSiteLogo(macroContext
                            .getImageUrl(
                                    macroContext
                                            .stringValue(
                                                    DefineRichLinkMacro.SITE_LOGO_PARAM),
                                    logoAttachmentPage));
        }

        // Rendering happens only after all overrides are applied.
        return RichLinkContent.render(richLinkContent);
    }

    public Macro.OutputType getOutputType() {
        // Inline output lets the link sit inside running text.
        return Macro.OutputType.INLINE;
    }
}
