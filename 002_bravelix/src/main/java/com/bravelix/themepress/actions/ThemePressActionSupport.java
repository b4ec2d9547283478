/*
 * Shared base for the theme actions: it holds the theme name, resolves and reads images from a
 * theme's image location, and builds JSON success replies. The setJSONSuccess overloads funnel
 * into one another. A single element is wrapped in a list, and a missing html is passed as null.
 * The list form builds the reply from PageDesignerResponse for the current page and hands it to
 * the inherited setJSONSuccess(JSONObject).
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.actions.BravelixActionSupport;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixSize2D;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.util.PageDesignerResponse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class ThemePressActionSupport extends BravelixActionSupport {

  protected String themeName;

  /**
   * ThemePlugin resolves the file; note that the arguments are passed to it in theme, file order.
   */
  protected File getImageFile(String imageFileName, String themeName) throws IOException {
    // Get the file from the theme's image location
    return ThemePlugin.getImageLocation(themeName, imageFileName);
  }

  public BravelixSize2D getImageSize(String imageFileName, String themeName) {
    BufferedImage image = readImage(imageFileName, themeName);
    // A missing or unreadable image gives a zero size instead of failing; otherwise the size is
    // built from the height first, then the width.
    BravelixSize2D size = (image == null) ? new BravelixSize2D(0, 0)
        : new BravelixSize2D(image.getHeight(), image.getWidth());
    if (image != null) {
      // flush releases the image's cached resources once its dimensions have been taken.
      image.flush();
    }
    image = null;
    return size;
  }

  public String getThemeName() {
    return this.themeName;
  }

  public void setThemeName(String themeName) {
    this.themeName = themeName;
  }

  /* Read the image from the theme's image location */
  protected BufferedImage readImage(String imageFileName, String themeName) {
    // A blank file name or theme name returns null without touching the file system.
    if (!BravelixString.isSet(imageFileName) || !BravelixString.isSet(themeName))
      return null;
    try {
      return ImageIO.read(getImageFile(imageFileName, themeName));
    } catch (IllegalArgumentException e) {
      BravelixLog.logWarning("Couldn't read " + imageFileName + " from " + themeName);
      return null;
    } catch (IOException e) {
      BravelixLog.logWarning("Couldn't read " + imageFileName + " from " + themeName);
      return null;
    }
  }

  /**
   * Set JSON data for an element
   */
  public String setJSONSuccess(String action, String elementId, MacroDefinition element)
      throws XhtmlException, JSONException {
    return setJSONSuccess(action, elementId, element, null);
  }

  /**
   * Set JSON data for an element
   */
  public String setJSONSuccess(String action, String elementId, MacroDefinition element, String html)
      throws XhtmlException, JSONException {
    List<MacroDefinition> elements = new ArrayList<MacroDefinition>();
    elements.add(element);
    return setJSONSuccess(action, elementId, elements, html);
  }

  /**
   * Set JSON data for a list of elements
   */
  public String setJSONSuccess(String action, String elementId, List<MacroDefinition> elements)
      throws XhtmlException, JSONException {
    return setJSONSuccess(action, elementId, elements, null);
  }

  /**
   * Set JSON data for a list of elements
   */
  public String setJSONSuccess(String action, String elementId, List<MacroDefinition> elements,
      String html) throws XhtmlException, JSONException {
    // The flags true and false are passed to PageDesignerResponse as given, and id and html are
    // added to its result.
    JSONObject json = PageDesignerResponse.jsonResponse(getPage(), true, elements, action, false);
    json.put("id", elementId);
    json.put("html", html);
    return setJSONSuccess(json);
  }

  /**
   * Set JSON data for an action and element id only.
   */
  public String setJSONSuccess(String action, String elementId) throws JSONException {
    // Without elements, the reply is a plain object holding only success, action and id, built
    // without page data.
    JSONObject json = new JSONObject();
    json.put("success", true);
    json.put("action", action);
    json.put("id", elementId);
    return setJSONSuccess(json);
  }
}
