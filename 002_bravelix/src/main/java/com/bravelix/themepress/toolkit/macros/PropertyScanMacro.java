/*
 * Exposes the current page's property-set keys and the content property manager to the
 * property-scan template, which does the display.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

/** Show page properties. */
public class PropertyScanMacro extends BravelixNoBodyMacro {
    public static final String TEMPLATE_NAME = "theme-press/templates/macros/property-scan.vm";

    @Override
    public synchronized String execute(
        @SuppressWarnings("rawtypes") Map parameters,
        String body,
        ConversionContext conversionContext) 
        throws MacroExecutionException {

        super.execute(parameters, body, conversionContext);
        // Despite its name, the propertySetManager context entry holds the key collection of the
        // page's property set, not a manager object.
        velocityContextAdd("propertySetManager",
            Confluence.getPropertySetManager().getPropertySet(getPage()).getKeys());
        // The manager itself is passed so that the template can look up content properties on its
        // own.
        velocityContextAdd("contentPropertyManager", Confluence.getContentPropertyManager());
        return renderTemplate(TEMPLATE_NAME);
    }

}
