/*
 * Builds space-separated lists of CSS and JavaScript search paths for the theme, looking each list
 * up as text by its message key through Confluence.getText.
 */
package com.bravelix.themepress.settings;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.util.BravelixList;

public class BravelixConfigProperties {

  public static String getCssAllFilesList() {
    /**
     * Create a list of the Java search paths that have CSS files for this
     * theme.
     */
    BravelixList<String> files = new BravelixList<String>();

    // The AUI list depends on the running version: 10 or later uses the aui10 key, 7 or later the
    // aui8 key, and anything older the aui7 key, so version 8 gets the aui8 list. It comes before
    // the common files.
    files
        .add(Confluence.getText(Confluence.isConfluenceVersionAtLeast("10") ? CSS_AUI10_FILES
            : Confluence.isConfluenceVersionAtLeast("7") ? CSS_AUI8_FILES
                : CSS_AUI7_FILES));

    files.add(Confluence.getText(CSS_ALL_FILES));

    // Developer CSS is appended last, and only while external development mode reports designing.
    if (ExternalDevelopmentMode.isDesigning()) {
      files.add(Confluence.getText(CSS_ALL_DEVELOPER_FILES));
    }

    // The lists are joined with single spaces into one string.
    return files.join(" ");
  }

  public static String getCssEditFilesList() {
    return Confluence.getText(CSS_EDIT_FILES);
  }

  public static String getCssPrintFilesList() {
    return Confluence.getText(CSS_PRINT_FILES);
  }

  public static String getJavaScriptFilesList(boolean includeDesignerSupport) {
    /**
     * Create a list of the Java search paths that have JavaScript files for
     * this theme.
     */
    String files = (includeDesignerSupport) ? Confluence
        .getText(JS_DEVELOPER_FILES) + " " : "";
    // The designer files come first, already followed by a space, so the two lists do not run
    // together.
    files += Confluence.getText(JS_FILES);
    return files;
  }

  public static final String CSS_ALL_FILES = "com.bravelix.themepress.cssAllFiles";

  public static final String CSS_AUI_FILES = "com.bravelix.themepress.cssFiles.aui";

  public static final String CSS_AUI7_FILES = "com.bravelix.themepress.cssFiles.aui7";

  public static final String CSS_AUI8_FILES = "com.bravelix.themepress.cssFiles.aui8";

  public static final String CSS_AUI10_FILES = "com.bravelix.themepress.cssFiles.aui10";

  public static final String CSS_ALL_DEVELOPER_FILES = "com.bravelix.themepress.cssAllDeveloperFiles";

  public static final String CSS_EDIT_FILES = "com.bravelix.themepress.cssEditFiles";

  public static final String CSS_PRINT_FILES = "com.bravelix.themepress.cssPrintFiles";

  public static final String JS_DEVELOPER_FILES = "com.bravelix.themepress.jsDeveloperFiles";

  public static final String JS_FILES = "com.bravelix.themepress.jsFiles";
}
