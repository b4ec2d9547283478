/*
 * Rewrites "attachment/Space/Page/File" paths to the download URL of that attachment. handles
 * checks the prefix, requires exactly four slash-separated parts, and confirms that both the page
 * and the attachment exist. getPath looks the page up again and builds "/download/attachments/"
 * plus the page id and the file name. PathBits splits and decodes the parts for both methods.
 */
package com.bravelix.themepress.servlet;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.servlet.simpledisplay.ConvertedPath;
import com.atlassian.confluence.servlet.simpledisplay.PathConverter;
import com.atlassian.confluence.util.HtmlUtil;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;

import java.util.StringTokenizer;

public class PageAttachmentPathConverter implements PathConverter {
  // ======================================================================
  // Main Methods
  // ======================================================================

  public boolean handles(String path) {
    if (!path.startsWith(PATH_PREFIX)) {
      return false;
    }
    StringTokenizer st = new StringTokenizer(path, "/");
    // The four tokens are the prefix, space key, page title and file name; a file name holding a
    // raw slash gives more tokens and is rejected.
    if (st.countTokens() != 4) {
      return false; // Unexpected format
    }
    PathBits p = new PathBits(path);
    Page page = Confluence.getPage(p.getSpaceKey(), p.getPageTitle());
    return page != null
        && Confluence.getAttachment(page, p.getAttachmentName()) != null;
  }

  public ConvertedPath getPath(String path) {
    PathBits p = new PathBits(path);
    Page page = Confluence.getPage(p.getSpaceKey(), p.getPageTitle());
    // For example, "attachment/DOC/Home/logo.png" with page id 12345 becomes
    // "/download/attachments/12345/logo.png"; the file name is appended in its decoded form.
    return new ConvertedPath(NEW_PATH + page.getIdAsString() + "/"
        + p.getAttachmentName());
  }

  // ======================================================================
  // Helper Classes
  // ======================================================================

  protected class PathBits {
    protected String spaceKey;
    protected String pageTitle;
    protected String attachmentName;

    public PathBits(String path) {
      try {
        StringTokenizer st = new StringTokenizer(path, "/");
        // The prefix token is dropped without being checked; handles has already tested it with
        // startsWith.
        st.nextToken(); // Skip "attachment/"
        setSpaceKey(st.nextToken());
        setPageTitle(st.nextToken());
        setAttachmentName(st.nextToken());
      } catch (Exception ex) {
        // A path with fewer than four tokens stops at the first missing one, leaving that field
        // and the later ones null.
        BravelixLog.logError("Failed to parse attachment path.", ex);
      }
    }

    public String getSpaceKey() {
      return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
      this.spaceKey = spaceKey;
    }

    public String getPageTitle() {
      return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
      // URL-decodes the title, then turns "&forwardslash;" into "/" and "&backwardslash;" into a
      // single backslash, so titles containing slashes survive the split on "/".
      pageTitle = HtmlUtil.urlDecode(pageTitle);
      pageTitle = pageTitle.replaceAll("&forwardslash;", "/").replaceAll(
          "&backwardslash;", "\\\\");
      this.pageTitle = pageTitle;
    }

    public String getAttachmentName() {
      return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
      // The file name is only URL-decoded; the slash placeholders are not applied to it.
      this.attachmentName = HtmlUtil.urlDecode(attachmentName);
    }
  }

  // ======================================================================
  // Constants
  // ======================================================================

  protected static final String PATH_PREFIX = "attachment/";

  protected static final String NEW_PATH = "/download/attachments/";
}
