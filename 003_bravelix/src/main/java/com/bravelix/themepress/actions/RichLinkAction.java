/*
 * Builds a single rich-link preview for the URL returned by getUrl, creating it on first access
 * and reusing it for later calls. The ignoreThumbnails flag comes from the request and is exposed
 * to the view unchanged.
 */
package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.bravelix.themepress.html.RichLinkContent;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

@AnonymousSiteAccess
public class RichLinkAction extends BravelixActionSupport {

   protected RichLinkContent richLinkContent;

   protected boolean ignoreThumbnails;

   public RichLinkContent getRichLinkContent() {
      if (richLinkContent == null) {
         richLinkContent = RichLinkContent.get(getUrl());
      }
      return richLinkContent;
   }

   public boolean isIgnoreThumbnails() {
      return ignoreThumbnails;
   }

   /**
    * Always true, telling the view that the rich-link rendering path is in use.
    */
   public boolean isRenderingRichLinksAction() {
      return true;
   }

   @StrutsParameter
   public void setIgnoreThumbnails(boolean ignoreThumbnails) {
      this.ignoreThumbnails = ignoreThumbnails;
   }
}
