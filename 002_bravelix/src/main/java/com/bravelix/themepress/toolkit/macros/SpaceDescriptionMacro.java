/*
 * Returns the description of the space named by key, or of the current space, as plain text with
 * &, < and > escaped. No template is used. A key that names no space fails the render.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.renderer.v2.RenderMode;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

/**
 * Displays the description of the given space, or of the current space.
 */
public class SpaceDescriptionMacro extends BravelixNoBodyMacro {

    @Override
    public synchronized String execute(
        @SuppressWarnings("rawtypes") Map parameters,
        String body,
        ConversionContext conversionContext) 
        throws MacroExecutionException {

        super.execute(parameters, body, conversionContext);
        // The key is checked up front, so spaceFromValue below only sees a key that
        // Confluence.isSpace has accepted.
        if (hasStringValue("key") && !Confluence.isSpace(stringValue("key"))) {
            throw new MacroExecutionException("Specified space key '" + stringValue("key") +
                "' does not exist.");
        }
        Space space = (hasStringValue("key")
            ? spaceFromValue("key")
            : getSpace());

        // & is replaced first so that the &lt; and &gt; added afterwards are not escaped again;
        // e.g. "a<b & c" becomes "a&lt;b &amp; c".
        return space.getDescription().getBodyAsString().replace("&", "&amp;")
            .replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * These three inline overrides keep the old and new macro APIs agreeing that the output is
     * inline.
     */
    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.INLINE;
    }

    @Override
    public boolean isInline() {
        return true;
    }

    @Override
    public OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

}
