/*
 * Sends requests for a page under the display servlet to that page's mobile phone version when the
 * request comes from a phone. handles accepts a path only when the device is a phone, the path is
 * set, the servlet path is "/display", the path does not already end in ".mobile.phone", the path
 * splits into exactly two parts, and the page has a mobile phone version. getPath then returns
 * that version's URL but repeats none of these checks. Both methods parse the path through
 * DisplayPath and look the page up again on every call.
 */
package com.bravelix.themepress.servlet;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.servlet.simpledisplay.ConvertedPath;
import com.atlassian.confluence.servlet.simpledisplay.PathConverter;
import com.atlassian.confluence.util.HtmlUtil;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixMobile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.model.PageWrapper;

import java.util.StringTokenizer;

public class MobileViewPathConverter implements PathConverter {
  // ======================================================================
  // Main Methods
  // ======================================================================

  public ConvertedPath getPath(String aPath) {
    DisplayPath aDisplayPath = new DisplayPath(aPath);
    return new ConvertedPath(Confluence.getPageURL(
        aDisplayPath.getMobilePhoneVersion(), false));
  }

  public boolean handles(String path) {
    if (!BravelixMobile.isPhone() || !BravelixString.isSet(path)) {
      return false;
    }

    // Only processes requests to /display/Space/Page where Page has a
    // mobile phone version
    if (DISPLAY_SERVLET_PATH.equals(Confluence.getServletPath())) {
      // Make sure the path has not been modified previously by this function
      // or something else.
      if (path.endsWith(".mobile.phone"))
        return false;

      // StringTokenizer drops empty tokens, so "Space/Page" and "/Space/Page" both count 2, while
      // "Space/Page/extra" counts 3 and is turned away.
      StringTokenizer st = new StringTokenizer(path, "/");
      if (st.countTokens() != 2)
        return false; // Unexpected format

      DisplayPath displayPath = new DisplayPath(path);
      return displayPath.hasMobilePhoneVersion();
    } else {
      return false;
    }
  }

  protected class DisplayPath {
    protected String spaceKey;
    protected String pageTitle;

    /**
     * With fewer than two tokens nextToken throws, the exception is logged, and the fields that
     * were not reached stay null.
     */
    public DisplayPath(String aPath) {
      try {
        StringTokenizer st = new StringTokenizer(aPath, "/");
        setSpaceKey(st.nextToken());
        setPageTitle(st.nextToken());
      } catch (Exception ex) {
        BravelixLog.logError("Failed to parse attachment path.", ex);
      }
    }

    public Page getMobilePhoneVersion() {
      return PageWrapper.getMobilePhoneVersion(getPage());
    }

    public Page getPage() {
      return Confluence.getPage(getSpaceKey(), getPageTitle());
    }

    public String getPageTitle() {
      return pageTitle;
    }

    public String getSpaceKey() {
      return spaceKey;
    }

    public boolean hasMobilePhoneVersion() {
      return getMobilePhoneVersion() != null;
    }

    public void setPageTitle(String aString) {
      // The title is URL-decoded first, and the placeholders are then turned back into slashes and
      // backslashes, since a raw slash would have split the path; "A%20B&forwardslash;C" becomes
      // "A B/C". The replacement "\\\\" is read as a regex replacement and yields one backslash.
      aString = HtmlUtil.urlDecode(aString);
      aString = aString.replaceAll("&forwardslash;", "/").replaceAll(
          "&backwardslash;", "\\\\");
      pageTitle = aString;
    }

    public void setSpaceKey(String aString) {
      spaceKey = aString;
    }
  }

  // ======================================================================
  // Constants
  // ======================================================================

  protected static final String DISPLAY_SERVLET_PATH = "/display";
}
