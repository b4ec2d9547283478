/*
 * Shows the default profile of the owner of a personal space. It builds a wiki-markup profile
 * macro from the space key, converts it to storage format and renders it in the context of the
 * current page. Outside personal spaces it raises an error.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.WikiRenderException;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class ProfileDefaultMacro extends BravelixNoBodyMacro {

    public static final String TEMPLATE_NAME = "theme-press/templates/macros/profile-default.vm";

    @Override
    public synchronized String execute(
        @SuppressWarnings("rawtypes") Map parameters,
        String body,
        ConversionContext conversionContext) 
        throws MacroExecutionException {
        
        super.execute(parameters, body, conversionContext);
        // Personal space keys begin with "~", and the rest of the key is taken as the user name
        // below.
        if (!getSpace().getKey().startsWith("~")) {
            throw new MacroExecutionException("Only valid on a personal space page.");
        }
        // Example: space key "~someuser" gives "{profile:user=someuser}".
        String wikiMarkup = "{profile:user=" + getSpace().getKey().substring(1) + "}";
        // Conversion must come first because Confluence.render takes storage format. A
        // WikiRenderException from either step is wrapped so the caller always sees a
        // MacroExecutionException.
        try {
            String xhtml = Confluence.migrateWikiMarkupToStorage(wikiMarkup, getPage());
            return Confluence.render(xhtml, getPage());
        } catch (WikiRenderException ex) {
            throw new MacroExecutionException("Failed to render profile macro.", ex);
        }
    }

}
