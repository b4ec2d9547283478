/*
 * Finds the page after the current one and succeeds only when that page's wrapper is in
 * presentation mode. For content that is not a page, the current content itself stands in as the
 * next page.
 */
package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.model.PageWrapper;
import com.bravelix.themepress.util.ThemePress;

@AnonymousSiteAccess
public class NextPageAction extends ThemePressActionSupport {

   @PermittedMethods( { HttpMethod.GET })
   @AnonymousSiteAccess
   public String execute() throws Exception {
      PageWrapper pageWrapper = PageWrapper.get(getNextPage());
      // No wrapper, or a wrapper not in presentation mode, yields ERROR.
      if (pageWrapper != null && pageWrapper.isPresentationMode()) {
         return SUCCESS;
      } else {
         return ERROR;
      }
   }

   public AbstractPage getNextPage() {
      return Confluence.isPage(getPage())
         ? ThemePress.getNextPage((Page)getPage())
         : getPage();
   }

   /**
    * Resolves the next page again on each call rather than reusing the one found in execute.
    */
   public String getNextPageUrl() {
      return getPageUrl(getNextPage());
   }
}
