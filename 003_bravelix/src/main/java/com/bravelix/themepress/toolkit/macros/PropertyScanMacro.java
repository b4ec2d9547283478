/*
 * Lists every content property of the current page as "name = value" lines and renders them with a
 * Velocity template. The lines are collected in page order into a list that the template reads
 * under the name properties.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.ContentProperty;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixList;

import java.util.Map;

public class PropertyScanMacro extends BravelixNoBodyMacro {
    public static final String TEMPLATE_NAME = "theme-press/templates/macros/property-scan.vm";

    // ~ Methods
    // ================================================================================

    @Override
    public String execute(Map parameters, String body,
            ConversionContext conversionContext) throws MacroExecutionException {
        super.execute(parameters, body, conversionContext);
        BravelixMacroContext macroContext = new BravelixMacroContext(parameters,
                body, conversionContext);

        BravelixList<String> properties = new BravelixList<>();
        // The current page's properties are read, so the macro shows data for whichever page it is
        // placed on.
        for (ContentProperty contentProperty : macroContext.getPage()
                .getProperties().asList()) {
            // Name and value are joined as text; a property with no string value shows up here as
            // "null".
            properties.add(contentProperty.getName() + " = "
                    + contentProperty.getStringValue());
        }
        // Added before rendering, because the template reads it from the context.
        macroContext.velocityContextAdd("properties", properties);

        return renderTemplate(PropertyScanMacro.TEMPLATE_NAME, macroContext);
    }
}
