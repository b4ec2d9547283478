/*
 * Renders the simple-login template with an optional link. The link is the URL path of the page
 * named by link, replaced by url when that is set. With neither parameter, no link is added.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class SimpleLoginMacro extends BravelixNoBodyMacro {
    public static final String TEMPLATE_NAME = "theme-press/templates/macros/simple-login.vm";

    @Override
    public synchronized String execute(
        @SuppressWarnings("rawtypes") Map parameters,
        String body,
        ConversionContext conversionContext) throws MacroExecutionException {
        super.execute(parameters, body, conversionContext);
        
        // pageFromValue is called twice, once to test and once to read, so both calls must resolve
        // the same page.
        if (pageFromValue("link") != null) {
            velocityContextAdd("link", pageFromValue("link").getUrlPath());
        }
        // An explicit url overrides the page link
        if (hasStringValue("url")) {
            String url = stringValue("url");
            // The url string is passed on unchanged and replaces any link set above.
            velocityContextAdd("link", url);
        }
        return renderTemplate(TEMPLATE_NAME);
    }

    @Override
    public OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }
}
