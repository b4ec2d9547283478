/*
 * Supplies the contents of a designer help popup for one setting key. Every text getter builds a
 * message key and returns text only when a message is defined for it; the request's args are
 * substituted into the text. Images come from a comma-separated list under the ".images" key and
 * are filtered down to files that exist. Each image's caption is looked up under its own key.
 */
package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.util.HtmlUtil;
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

import org.apache.struts2.interceptor.parameter.StrutsParameter;

/**
 * Looks up help text for a designer setting from message keys formed as KEY_ROOT + key + suffix.
 * For example, key "foo" gives "com.bravelix.designer.setting.foo.hint".
 */
@AnonymousSiteAccess
public class PopupHelpAction extends BravelixActionSupport {

   public static final String KEY_ROOT = "com.bravelix.designer.setting.";

   public static final String IMAGES_SUFFIX = ".images";

   public static final String EXAMPLE_SUFFIX = ".example";

   public static final String CSS_PROPERTY_SUFFIX = ".css";

   public static final String ERROR_SUFFIX = ".error";

   public static final String WARNING_SUFFIX = ".warning";

   public static final String SUCCESS_SUFFIX = ".success";

   public static final String HINT_SUFFIX = ".hint";

   /**
    * Used when no image list is defined: key "foo" falls back to the single image "foo.png".
    */
   public static final String DEFAULT_IMAGE_TYPE = ".png";

   public static final String HELP_PAGE = ".help.page";

   public static final String SUPPRESS_PROPERTIES = ".suppress.properties";

   public static final String TOUR_NAME = ".lesson-plan";

   public static final String TOUR_BUTTON_TEXT = ".lesson-plan.button.text";

   /**
    * Relative resource folder; imageExists prefixes image names with it before resolving a server
    * location.
    */
   public static final String IMAGE_FILE_LOCATION = "images/theme-designer/help/";

   protected String name;

   protected String key;

   /**
    * Format arguments passed to every message lookup that finds defined text.
    */
   protected List<String> args;

   /**
    * For example, "com.bravelix.designer.setting.foo.images.a.png".
    */
   protected String getCaption(String imageName) {
      return getValueIfSpecified(getKeyWithRoot() + IMAGES_SUFFIX + "."
         + imageName);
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

   public String getFormattedMessage() {
      return getValueIfSpecified(getKeyWithRoot());
   }

   public String getHelpPage() {
      String helpPage = getValueIfSpecified(getKeyWithRoot() + HELP_PAGE);
      // URL-encoded for use in a link; null when no help page is defined.
      return BravelixString.isSet(helpPage) ? HtmlUtil.urlEncode(helpPage) : null;
   }

   protected String getImageListValue() {
      return getValueIfSpecified(getKeyWithRoot() + IMAGES_SUFFIX);
   }

   /**
    * Each entry is a two-element list of image name and caption, with "" when no caption is
    * defined. For example, ".images" = "a.png,b.png" with only a.png present gives one entry,
    * ["a.png", caption or ""].
    */
   public List<List> getImageNamesWithCaptions() {
      List<String> imageNames = BravelixString
         .splitCommaSeparated(getImageListValue());
      if (imageNames.isEmpty()) {
         imageNames.add(getKey() + DEFAULT_IMAGE_TYPE);
      }
      List<List> namesWithCaptions = new ArrayList<List>();
      for (String imageName : imageNames) {
         // Images that cannot be found are dropped, so the result can be empty even when names
         // were listed.
         if (!imageExists(imageName)) {
            continue;
         }
         String caption = getCaption(imageName);
         namesWithCaptions.add(Arrays.asList(new String[] { imageName,
               caption == null ? "" : caption }));
      }
      return namesWithCaptions;
   }

   public String getKeyWithRoot() {
      return KEY_ROOT + getKey();
   }

   public String getTourName() {
      return getValueIfSpecified(getKeyWithRoot() + TOUR_NAME);
   }

   public String getTourButtonText() {
      return getValueIfSpecified(getKeyWithRoot() + TOUR_BUTTON_TEXT);
   }

   /**
    * getText returning the key itself, or an empty value, counts as undefined and gives null.
    * Otherwise the text is fetched a second time with the args substituted.
    */
   public String getValueIfSpecified(String key) {
      if (!BravelixString.isSet(key)) {
         return null;
      }
      String value = Confluence.getText(key);
      return BravelixString.isSet(value) && !key.equals(value)
         ? Confluence.getText(key, getArgs())
         : null;
   }

   public boolean getBooleanValue(String key) {
      return BravelixBoolean.booleanValue(getValueIfSpecified(key));
   }

   public boolean imageExists(String imageName) {
      String resourcePath = IMAGE_FILE_LOCATION + imageName;
      // The resource path is turned into a server file location before either existence check
      // below.
      String filePath = ThemeResourceServlet.getServerFileLocation(resourcePath);
      // In developer mode the file system is checked. Otherwise the classpath is checked relative
      // to BravelixThemeSettings.
      return ExternalDevelopmentMode.isDeveloperMode()
         ? new File(filePath).exists()
         : ClassLoaderUtils.getResource(filePath, BravelixThemeSettings.class) != null;
   }

   /**
    * Reads the ".suppress.properties" message as a boolean through getBooleanValue.
    */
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

   @StrutsParameter
   public void setArgs(List<String> args) {
      this.args = args;
   }

   @StrutsParameter
   public void setKey(String key) {
      this.key = key;
   }

   @StrutsParameter
   public void setName(String name) {
      this.name = name;
   }
}
