/*
 * Renders previous/next navigation links for the current page, using ThemePress to find the
 * neighbouring pages. For content that is not a page, and for historical versions, it outputs
 * nothing instead of failing.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.themepress.util.ThemePress;

import java.util.Map;

/**
 * Renders links to the previous and next pages of the current page.
 */
public class PageTurnerMacro extends BravelixNoBodyMacro {
    public static final String TEMPLATE_NAME = "theme-press/templates/macros/page-turner.vm";

    @Override
    public synchronized String execute(
        @SuppressWarnings("rawtypes") Map parameters,
        String body,
        ConversionContext conversionContext) 
        throws MacroExecutionException {
        
        super.execute(parameters, body, conversionContext);
        // This guard must stay before the Page casts below: isPage() is what makes the casts
        // valid, and a historical version is skipped so that old revisions get no navigation.
        if (!isPage() || Confluence.isHistorical(getPage())) {
            return "";
        }
        // Either neighbour may be whatever ThemePress returns when none exists; the template must
        // cope with that.
        velocityContextAdd("previous", ThemePress.getPreviousPage((Page)getPage()));
        velocityContextAdd("next", ThemePress.getNextPage((Page)getPage()));
        return renderTemplate(TEMPLATE_NAME);
    }

}
