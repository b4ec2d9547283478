/*
 * Renders an inline live-search field that covers several spaces. The spaceKeys parameter is
 * split, and any key that Confluence.isSpace rejects is dropped. The remaining keys go to the
 * shared live-search Velocity template as one space-separated string, and their display names go
 * inside a Space object.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.TokenType;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Live search field that searches across several spaces. */
public class LiveSearchMultiSpaceMacro extends BravelixNoBodyMacro {
    public static final String TEMPLATE_NAME = "templates/extra/livesearch/livesearchmacro.vm";

    @Override
    public synchronized String execute(
        @SuppressWarnings("rawtypes") Map parameters,
        String body,
        ConversionContext conversionContext) throws MacroExecutionException {
        
        super.execute(parameters, body, conversionContext);
        
        List<String> spaceKeys = new ArrayList<String>();
        List<String> spaceNames = new ArrayList<String>();
        // Keys and names are appended in the same step, so the two lists stay index-aligned. For
        // example, "DOC, NOPE" where only DOC exists yields one key and one name, and an empty
        // parameter yields an empty spaceKey string.
        for (String spaceKey : BravelixString.splitCommaOrSpaceSeparated(stringValue("spaceKeys"))) {
            if (Confluence.isSpace(spaceKey)) {
                spaceKeys.add(spaceKey);
                spaceNames.add(Confluence.getSpaceName(spaceKey));
            }
        }
        velocityContextAdd("spaceKey", new BravelixList<String>(spaceKeys).join(" "));
        // This Space is built only in memory and only carries the joined names, e.g. "Docs, Team",
        // to the template under the key space.
        Space space = new Space();
        space.setName(new BravelixList<String>(spaceNames).join(", "));
        velocityContextAdd("space", space);
        return renderTemplate(TEMPLATE_NAME);
    }
    
    @Override
    public TokenType getTokenType(
        @SuppressWarnings("rawtypes") Map parameters,
        String body,
        RenderContext context) {
        
        return TokenType.INLINE;
    }

}
