/*
 * Serves the help popup for one setting chosen by key. Each getter builds a message key from
 * KEY_ROOT, the key and a suffix, then resolves it through getValueIfSpecified, which yields null
 * when no message exists. Images are listed as comma-separated names under the .images key, and
 * each is paired with its own caption. An image is kept only if its file is found: on the file
 * system in developer mode, or on the classpath otherwise. The key and the args are filled through
 * the setters and must be set before the getters are used.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.core.util.ClassLoaderUtils;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.BravelixThemeSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PopupHelpAction extends ConfluenceActionSupport {

  /**
   * Prefix for every message key read here; with key logo the hint key becomes
   * com.bravelix.designer.setting.logo.hint.
   */
  public static final String KEY_ROOT = "com.bravelix.designer.setting.";

  public static final String IMAGES_SUFFIX = ".images";

  public static final String EXAMPLE_SUFFIX = ".example";

  public static final String CSS_PROPERTY_SUFFIX = ".css";

  public static final String ERROR_SUFFIX = ".error";

  public static final String WARNING_SUFFIX = ".warning";

  public static final String SUCCESS_SUFFIX = ".success";

  public static final String HINT_SUFFIX = ".hint";

  public static final String DEFAULT_IMAGE_TYPE = ".png";

  public static final String HELP_PAGE = ".help.page";

  public static final String SUPPRESS_PROPERTIES = ".suppress.properties";

  public static final String TOUR_NAME = ".lesson-plan";

  /**
   * Resolves to .lesson-plan.button.text, so the button text key nests under the tour name's key.
   */
  public static final String TOUR_BUTTON_TEXT = TOUR_NAME + ".button.text";

  public static final String IMAGE_FILE_LOCATION = "images/theme-designer/help/";

  protected String name;

  protected String key;

  /**
   * Values substituted into each message that is found; getValueIfSpecified uses them only in its
   * second, formatted lookup.
   */
  protected List<String> args;

  protected String getCaption(String imageName) {
    // Caption keys include the full image name, so key logo and image a.png give
    // com.bravelix.designer.setting.logo.images.a.png.
    return getValueIfSpecified(getKeyWithRoot() + IMAGES_SUFFIX + "." + imageName);
  }

  public String getExample() {
    return getValueIfSpecified(getKeyWithRoot() + EXAMPLE_SUFFIX);
  }

  public String getCssProperty() {
    return getValueIfSpecified(getKeyWithRoot() + CSS_PROPERTY_SUFFIX);
  }

  public String getError() {
    return getValueIfSpecified(getKeyWithRoot() + ERROR_SUFFIX);
  }

  public String getWarning() {
    return getValueIfSpecified(getKeyWithRoot() + WARNING_SUFFIX);
  }

  public String getSuccess() {
    return getValueIfSpecified(getKeyWithRoot() + SUCCESS_SUFFIX);
  }

  public String getHint() {
    return getValueIfSpecified(getKeyWithRoot() + HINT_SUFFIX);
  }

  /**
   * Loads the message for the key itself, formatted with the args.
   */
  public String getFormattedMessage() {
    return getValueIfSpecified(getKeyWithRoot());
  }

  public String getHelpPage() {
    String helpPage = getValueIfSpecified(getKeyWithRoot() + HELP_PAGE);
    // A blank or missing help page yields null so callers can test for absence; otherwise the page
    // name is URL-encoded.
    return (BravelixString.isSet(helpPage)) ? GeneralUtil.urlEncode(helpPage) : null;
  }

  /**
   * Get a list of image names separated by a comma.
   */
  protected String getImageListValue() {
    return getValueIfSpecified(getKeyWithRoot() + IMAGES_SUFFIX);
  }

  /**
   * Get image names and captions.
   */
  public List<List> getImageNamesWithCaptions() {

    List<String> imageNames = BravelixString.splitCommaSeparated(getImageListValue());

    // If there is no image specified, use the key as the name
    if (imageNames.isEmpty()) {
      // With key logo and no .images message, the list becomes [logo.png], and that image is shown
      // only if its file exists.
      imageNames.add(getKey() + DEFAULT_IMAGE_TYPE);
    }

    List<List> namesWithCaptions = new ArrayList<List>();

    for (String imageName : imageNames) {
      // Listed images whose files are not found are dropped, so the result can be empty.
      if (!imageExists(imageName)) {
        continue;
      }
      String caption = getCaption(imageName);
      // Each entry is a two-element list of image name and caption, with a missing caption turned
      // into an empty string.
      namesWithCaptions
          .add(Arrays.asList(new String[] { imageName, (caption == null) ? "" : caption }));
    }
    return namesWithCaptions;
  }

  public String getKeyWithRoot() {
    return PopupHelpAction.KEY_ROOT + getKey();
  }

  public String getTourName() {
    return getValueIfSpecified(getKeyWithRoot() + TOUR_NAME);
  }

  public String getTourButtonText() {
    return getValueIfSpecified(getKeyWithRoot() + TOUR_BUTTON_TEXT);
  }

  public String getValueIfSpecified(String key) {
    if (!BravelixString.isSet(key)) {
      return null;
    }
    // The first lookup, without args, only tests whether a message exists; a result equal to the
    // key itself counts as no message. Only after that test is the text fetched again, formatted
    // with getArgs().
    String value = Confluence.getText(key);
    return (BravelixString.isSet(value) && !key.equals(value)) ? Confluence.getText(key, getArgs())
        : null;
  }

  public boolean getBooleanValue(String key) {
    return BravelixBoolean.booleanValue(getValueIfSpecified(key));
  }

  public boolean imageExists(String imageName) {

    String resourcePath = PopupHelpAction.IMAGE_FILE_LOCATION + imageName;
    String filePath = ThemeResourceServlet.getServerFileLocation(resourcePath);

    // Developer mode checks the mapped path on the file system; otherwise the path is looked up as
    // a classpath resource relative to BravelixThemeSettings.
    return ExternalDevelopmentMode.isDeveloperMode() ? new File(filePath).exists()
        : ClassLoaderUtils.getResource(filePath, BravelixThemeSettings.class) != null;
  }

  public boolean suppressProperties() {
    return getBooleanValue(getKeyWithRoot() + SUPPRESS_PROPERTIES);
  }

  public List<String> getArgs() {
    return args;
  }

  public String getKey() {
    return key;
  }

  public String getName() {
    return name;
  }

  public void setArgs(List<String> args) {
    this.args = args;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public void setName(String name) {
    this.name = name;
  }
}
