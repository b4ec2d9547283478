/*
 * Renders a library icon as an image whose URL encodes the theme, icon name, colors and pixel
 * sizes for a servlet that draws it. The same URL is produced for page rendering through the
 * template and for the editor placeholder, so both show the same image. Named sizes map to pixel
 * widths; an optional field color adds a circular field, which shrinks the icon drawn inside it.
 * Sizes derive from one another: the field is 80% of the icon size, and the image is 80% of the
 * field or of the icon.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.image.ImageDimensions;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.DefaultImagePlaceholder;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.ImagePlaceholder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.ResourceAware;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.ThemeProperties;

import java.util.HashMap;
import java.util.Map;

public class LibraryIconMacro extends BravelixNoBodyMacro implements
        EditorImagePlaceholder, ResourceAware {
    // ~ Static fields/initializers
    // ============================================================

    public static final String ICON_NAME_PARAM = "icon-name";
    public static final String ICON_COLOR_PARAM = "icon-color";
    public static final String ICON_SIZE_PARAM = "icon-size";
    public static final String FIELD_COLOR_PARAM = "field-color";

    /**
     * Pixel widths for the three allowed size names; getIconSize looks names up here.
     */
    public static final Map<String, Integer> iconSizes = new HashMap<>(3);
    public static final Map<String, Float> borderSizes;
    static {
        iconSizes.put("small", 64);
        iconSizes.put("medium", 128);
        iconSizes.put("large", 256);

        // Border widths for the same three size names, growing in proportion to the icon sizes.
        borderSizes = new HashMap<>(3);
        borderSizes.put("small", 1.5f);
        borderSizes.put("medium", 3f);
        borderSizes.put("large", 6f);
    }

    public static final String TEMPLATE_NAME = "theme-press/templates/macros/library-icon.vm";

    // ~ Methods
    // ================================================================================

    @Override
    public String execute(Map parameters, String body,
            ConversionContext conversionContext) throws MacroExecutionException {
        super.execute(parameters, body, conversionContext);
        BravelixMacroContext macroContext = new BravelixMacroContext(parameters,
                body, conversionContext);

        // The template receives the finished image URL under the name iconUrl.
        macroContext.velocityContextAdd("iconUrl",
                getImageLocation(parameters, conversionContext));
        return renderTemplate(LibraryIconMacro.TEMPLATE_NAME, macroContext);
    }

    protected String getColor(BravelixMacroContext macroContext,
            ThemeProperties themeProperties, String paramName,
            String defaultColor) {
        // Returns the color parameter or, when unset, the given default name as it stands;
        // themeProperties is not consulted here.
        return macroContext.stringValue(paramName, defaultColor);
    }

    protected long getFieldSize(BravelixMacroContext macroContext) {
        // For example, a medium icon of 128 gives round(102.4) = 102 pixels for the field.
        return Math.round((float) (getIconSize(macroContext.getParameters()))
                * 0.8);
    }

    protected String getIconName(BravelixMacroContext macroContext) {
        return macroContext.stringValue(LibraryIconMacro.ICON_NAME_PARAM);
    }

    protected int getIconSize(Map<String, String> params) {
        String sizeChoice = params.get(LibraryIconMacro.ICON_SIZE_PARAM);
        if (!BravelixString.isSet(sizeChoice)) {
            // An empty or missing size falls back to medium (128 pixels).
            sizeChoice = "medium";
        }
        // A size name outside small, medium and large has no entry, so unboxing the null throws
        // NullPointerException.
        return iconSizes.get(sizeChoice).intValue();
    }

    // Path layout after .../library/icons/:
    // theme name / icon name / icon color / icon size / image size
    // [ / field color / field diameter / field diameter ]
    public String getImageLocation(Map<String, String> params,
            ConversionContext ctx) {
        // The path starts from the Confluence context path so the URL works when Confluence is not
        // mounted at the root.
        String path = Confluence.getContextPath()
                + "/plugins/servlet/themepress/brikitservlet/library/icons/";
        // No call here throws MacroExecutionException, so no try/catch for it (it would not compile).
        {
            // An empty body is enough because only parameters and the space are read.
            BravelixMacroContext macroContext = new BravelixMacroContext(params, "",
                    ctx);
            // Theme properties are looked up for the page's space, so the theme name in the URL
            // can differ between spaces.
            ThemeProperties themeProperties = BravelixThemeSettings
                    .getThemeProperties(macroContext.getSpace());
            path += themeProperties.getThemeName();
            path += "/" + getIconName(macroContext);
            path += "/" + getColor(macroContext, themeProperties,
                    LibraryIconMacro.ICON_COLOR_PARAM, "whiteColor");
            int iconSize = getIconSize(params);
            path += "/" + iconSize;
            // For a medium icon this is 102 without a field, or round(102 * 0.8) = 82 with one.
            path += "/" + getImageSize(macroContext);

            // The field segments are appended only when a field color is set, giving for example
            // .../128/82/primaryColor/102/102.
            if (hasField(macroContext)) {
                path += "/" + getColor(macroContext, themeProperties,
                        LibraryIconMacro.FIELD_COLOR_PARAM, "primaryColor");
                path += "/" + getFieldSize(macroContext);
                // Field size is appended twice, as width and height of the round field.
                path += "/" + getFieldSize(macroContext);
            }

        }
        return path;
    }

    @SuppressWarnings("deprecation")
    public ImagePlaceholder getImagePlaceholder(Map<String, String> params,
            ConversionContext ctx) {
        // The placeholder is square at the icon size, for example 128 by 128 for medium.
        int size = getIconSize(params);
        return new DefaultImagePlaceholder(getImageLocation(params, ctx), false,
                new ImageDimensions(size, size));
    }

    protected long getImageSize(BravelixMacroContext macroContext) {
        // With a field the image fits inside the field; without one it fits inside the icon size
        // directly.
        long base = hasField(macroContext) ? getFieldSize(macroContext)
                : getIconSize(macroContext.getParameters());
        return Math.round((float) base * 0.8);
    }

    public Macro.OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

    public String getResourcePath() {
        // No resource path is kept, so this always returns null.
        return null;
    }

    protected boolean hasField(BravelixMacroContext macroContext) {
        return macroContext.hasStringValue(LibraryIconMacro.FIELD_COLOR_PARAM);
    }

    /**
     * The setter ignores its argument, matching the getter above.
     */
    public void setResourcePath(String s) {
        // do nothing
    }
}
