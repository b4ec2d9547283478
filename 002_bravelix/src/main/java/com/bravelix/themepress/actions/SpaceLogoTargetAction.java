/*
 * Sets which space the logo of the current space targets, and replies in JSON, echoing the
 * requested space key and selector.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.json.parser.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.BravelixThemeSettings;

public class SpaceLogoTargetAction extends ThemePressActionSupport {

  protected static final String SPACE_KEY_KEY = "spaceKey";

  protected static final String SELECTOR_KEY = "selector";

  protected String logoTargetSpaceKey;

  protected String selector;

  public String execute() throws Exception {

    JSONObject json = new JSONObject();
    json.put(SPACE_KEY_KEY, getLogoTargetSpaceKey());
    json.put(SELECTOR_KEY, getSelector());

    // A set key must name an existing space; otherwise a JSON error with the echoed values is
    // returned and nothing is stored. An unset key skips this lookup.
    if (BravelixString.isSet(getLogoTargetSpaceKey())
        && Confluence.getSpace(getLogoTargetSpaceKey()) == null) {
      return setJSONError("Invalid space key", json);
    }

    // The key passes through BravelixString.trimToNull before it is stored for the current space.
    BravelixThemeSettings.setLogoTargetSpace(getSpace(),
        BravelixString.trimToNull(getLogoTargetSpaceKey()));
    // success is stored as the string true, not as a boolean.
    json.put("success", "true");
    setJSONResult(json);

    return SUCCESS;

  }

  public String getLogoTargetSpaceKey() {
    return this.logoTargetSpaceKey;
  }

  public String getSelector() {
    return this.selector;
  }

  public void setLogoTargetSpaceKey(String aSpaceKey) {
    this.logoTargetSpaceKey = aSpaceKey;
  }

  public void setSelector(String selector) {
    this.selector = selector;
  }
}
