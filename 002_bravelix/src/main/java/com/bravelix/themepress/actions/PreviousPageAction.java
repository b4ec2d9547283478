/*
 * Exposes the content that comes before the current one. When Confluence.isPage accepts the
 * content, ThemePress picks the previous page; any other content is returned as it is, and execute
 * only returns SUCCESS.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.ThemePress;

public class PreviousPageAction extends ThemePressActionSupport {

  public String execute() throws Exception {
    return SUCCESS;
  }

  public AbstractPage getPreviousPage() {
    return Confluence.isPage(getPage()) ? ThemePress
        .getPreviousPage((Page) getPage()) : getPage();
  }
}
