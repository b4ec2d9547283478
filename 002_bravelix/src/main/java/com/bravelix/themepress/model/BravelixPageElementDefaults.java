/*
 * Maps page titles and layout element names to relative paths of default text content, and reads
 * that content, preferring a file in the Bravelix file area over the bundled theme resource. A
 * caller passes a title or element name to getDefaultPageContents. That method looks the path up
 * in a map that getPageElementResourceFiles builds lazily and keeps in a static field shared by
 * every caller. The path constants serve as map values, and the three public menu paths and the
 * layer, column and block names also serve as map keys.
 */
package com.bravelix.themepress.model;

import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BravelixPageElementDefaults {

    /**
     * Public path that is also its own key in the resource map, so passing this constant to
     * getDefaultPageContents resolves to the same path; the two menu constants below work the same
     * way.
     */
    public static final String BRAVELIX_MENU_ONE_LEVEL_DEFAULT_CONTENT =
            "default-content/default-menu-one-level.txt";

    public static final String BRAVELIX_MENU_TWO_LEVEL_DEFAULT_CONTENT =
            "default-content/default-menu-two-level.txt";

    public static final String BRAVELIX_MENU_PANELS_DEFAULT_CONTENT =
            "default-content/default-menu-panels.txt";

    /**
     * Mapped from the title ".bravelix" rather than used as a key; the protected file constants
     * that follow are likewise reached through a ".bravelix.*" title.
     */
    protected static final String BRAVELIX_HOME_PAGE_DEFAULT_FILE =
            "default-content/default-home-page.txt";

    protected static final String BRAVELIX_MOBILE_HOME_PAGE_DEFAULT_FILE =
            "default-content/default-mobile-home-page.txt";

    protected static final String BRAVELIX_BANNER_EMPTY_FILE =
            "default-content/default-banner-empty.txt";

    protected static final String BRAVELIX_BANNER_MAINTENANCE_FILE =
            "default-content/default-banner-maintenance.txt";

    protected static final String BRAVELIX_MENU_DEMO_DEFAULT_FILE =
            "default-content/default-menu-demo.txt";

    protected static final String BRAVELIX_HEADER_EMPTY_FILE =
            "default-content/default-header-empty.txt";

    protected static final String BRAVELIX_FOOTER_SIMPLE_DEFAULT_FILE =
            "default-content/default-footer-simple.txt";

    protected static final String BRAVELIX_FOOTER_DEMO_DEFAULT_FILE =
            "default-content/default-footer-demo.txt";

    protected static final String BRAVELIX_LAYOUT_BLOG_FILE =
            "default-content/default-layout-blog.txt";

    protected static final String BRAVELIX_LAYOUT_CLEAN_FILE =
            "default-content/default-layout-clean.txt";

    protected static final String BRAVELIX_LAYOUT_ELASTIC_FILE =
            "default-content/default-layout-elastic.txt";

    protected static final String BRAVELIX_LAYOUT_HANDBOOK_FILE =
            "default-content/default-layout-handbook.txt";

    protected static final String BRAVELIX_LAYOUT_SLIDE_FILE =
            "default-content/default-layout-slide.txt";

    protected static final String BRAVELIX_LAYOUT_UNSOCIAL_FILE =
            "default-content/default-layout-unsocial.txt";

    /**
     * Layer identifiers are map keys whose paths add the default-content/ prefix and a .txt
     * suffix, so "layer-2-left" resolves to default-content/layer-2-left.txt.
     */
    protected static final String BRAVELIX_1_COLUMN_LAYER =
            "layer-1";

    protected static final String BRAVELIX_2_COLUMN_LAYER =
            "layer-2";

    protected static final String BRAVELIX_2_COLUMN_LEFT_LAYER =
            "layer-2-left";

    protected static final String BRAVELIX_2_COLUMN_RIGHT_LAYER =
            "layer-2-right";

    protected static final String BRAVELIX_3_COLUMN_LAYER =
            "layer-3";

    protected static final String BRAVELIX_3_COLUMN_MAIN_LAYER =
            "layer-3-main";

    protected static final String BRAVELIX_4_COLUMN_LAYER =
            "layer-4";

    public static final String BRAVELIX_LAYER =
            "layer";

    /**
     * Resolves through the map to default-content/column.txt, and BRAVELIX_BLOCK likewise resolves
     * to default-content/block.txt.
     */
    public static final String BRAVELIX_COLUMN =
            "column";

    public static final String BRAVELIX_BLOCK =
            "block";

    /**
     * Null until the first call to getPageElementResourceFiles fills it; after that every lookup
     * reuses the same map, and setting the field back to null makes the next call rebuild it.
     */
    protected static Map<String, String> pageElementResourceFiles;

    /**
     * Resolves a page title to its default content. A file of the same relative path in the Bravelix
     * file area takes precedence over the bundled theme resource, so sites can override any
     * default without repackaging.
     */
    public static String getDefaultPageContents(String pageTitle) {
        // A title that is not in the map gives a null path here, which is passed on unchecked to
        // the lookups below.
        String filePath = getPageElementResourceFiles().get(pageTitle);
        try {
            // Example: ".bravelix.layout.Blog" maps to default-content/default-layout-blog.txt,
            // and a file at that relative path in the Bravelix file area is read as UTF-8 in place
            // of the bundled copy.
            File userSuppliedDefault = BravelixFile.getBravelixFile(filePath);
            if (userSuppliedDefault.exists()) {
                return BravelixFile.readFileUTF8(userSuppliedDefault);
            }
        } catch (IOException e) {
            // do nothing
        }
        // Reached when no override file exists, or when resolving or reading it raised
        // IOException; the exception is swallowed so that a broken override falls back to the
        // bundled default.
        return ThemeResourceServlet.themeResourceTextContents(filePath);
    }

    /**
     * Builds the title-to-resource map on first use and reuses it afterwards. Keys starting with
     * ".bravelix" are page titles; the rest are element names such as layer, column and block
     * identifiers.
     */
    protected static Map<String, String> getPageElementResourceFiles() {
        // The map is filled once, and later calls skip straight to the return with the stored
        // instance.
        if (pageElementResourceFiles == null) {
            pageElementResourceFiles = new HashMap<String, String>();
            pageElementResourceFiles.put(".bravelix",
                    BRAVELIX_HOME_PAGE_DEFAULT_FILE);
            pageElementResourceFiles.put(".bravelix.mobile",
                    BRAVELIX_MOBILE_HOME_PAGE_DEFAULT_FILE);
            pageElementResourceFiles.put(".bravelix.menu.Demo",
                    BRAVELIX_MENU_DEMO_DEFAULT_FILE);
            pageElementResourceFiles.put(".bravelix.header.Empty",
                    BRAVELIX_HEADER_EMPTY_FILE);
            pageElementResourceFiles.put(".bravelix.footer.Simple",
                    BRAVELIX_FOOTER_SIMPLE_DEFAULT_FILE);
            pageElementResourceFiles.put(".bravelix.footer.Demo",
                    BRAVELIX_FOOTER_DEMO_DEFAULT_FILE);
            pageElementResourceFiles.put(".bravelix.banner.Empty",
                    BRAVELIX_BANNER_EMPTY_FILE);
            pageElementResourceFiles.put(".bravelix.banner.Maintenance",
                    BRAVELIX_BANNER_MAINTENANCE_FILE);
            pageElementResourceFiles.put(".bravelix.layout.Blog",
                    BRAVELIX_LAYOUT_BLOG_FILE);
            pageElementResourceFiles.put(".bravelix.layout.Slide",
                    BRAVELIX_LAYOUT_SLIDE_FILE);
            pageElementResourceFiles.put(".bravelix.layout.Clean",
                    BRAVELIX_LAYOUT_CLEAN_FILE);
            pageElementResourceFiles.put(".bravelix.layout.Elastic",
                    BRAVELIX_LAYOUT_ELASTIC_FILE);
            pageElementResourceFiles.put(".bravelix.layout.Handbook",
                    BRAVELIX_LAYOUT_HANDBOOK_FILE);
            pageElementResourceFiles.put(".bravelix.layout.Unsocial",
                    BRAVELIX_LAYOUT_UNSOCIAL_FILE);
            // Menu content paths are stored as entries whose key equals their value, so a caller
            // holding the public path constant can look it up directly.
            pageElementResourceFiles.put(BRAVELIX_MENU_ONE_LEVEL_DEFAULT_CONTENT,
                    BRAVELIX_MENU_ONE_LEVEL_DEFAULT_CONTENT);
            pageElementResourceFiles.put(BRAVELIX_MENU_TWO_LEVEL_DEFAULT_CONTENT,
                    BRAVELIX_MENU_TWO_LEVEL_DEFAULT_CONTENT);
            pageElementResourceFiles.put(BRAVELIX_MENU_PANELS_DEFAULT_CONTENT,
                    BRAVELIX_MENU_PANELS_DEFAULT_CONTENT);
            pageElementResourceFiles.put(BRAVELIX_1_COLUMN_LAYER,
                    "default-content/layer-1.txt");
            pageElementResourceFiles.put(BRAVELIX_2_COLUMN_LAYER,
                    "default-content/layer-2.txt");
            pageElementResourceFiles.put(BRAVELIX_2_COLUMN_LEFT_LAYER,
                    "default-content/layer-2-left.txt");
            pageElementResourceFiles.put(BRAVELIX_2_COLUMN_RIGHT_LAYER,
                    "default-content/layer-2-right.txt");
            pageElementResourceFiles.put(BRAVELIX_3_COLUMN_LAYER,
                    "default-content/layer-3.txt");
            pageElementResourceFiles.put(BRAVELIX_3_COLUMN_MAIN_LAYER,
                    "default-content/layer-3-main.txt");
            pageElementResourceFiles.put(BRAVELIX_4_COLUMN_LAYER,
                    "default-content/layer-4.txt");
            // The BRAVELIX_LAYER constant has no entry here, so looking it up yields no path.
            pageElementResourceFiles.put(BRAVELIX_COLUMN,
                    "default-content/column.txt");
            pageElementResourceFiles.put(BRAVELIX_BLOCK,
                    "default-content/block.txt");
        }
        return pageElementResourceFiles;
    }

}
