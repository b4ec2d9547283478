/*
 * Turns a list of ids into rich-link previews. The list is built on the first call to getRichLinks
 * and kept in a field, so later calls return the same list. Each id is tried first as content (an
 * attachment, page or comment), then as a space key, then as a user key. View permission is
 * checked each time, and any id that does not resolve, or that the user may not view, is skipped.
 * Failures for one id are logged, and the loop goes on with the rest.
 */
package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixList;
import com.bravelix.themepress.html.RichLinkContent;
import com.bravelix.themepress.html.RichLinkContentCacheAccessor;

import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

@AnonymousSiteAccess
public class MultipleRichLinksAction extends BravelixActionSupport {

   /**
    * An id carrying this prefix is stripped before lookup, so "att123" is looked up as "123".
    */
   protected static final String ATTACHMENT_PREFIX = "att";

   protected List<String> contentIds;

   /**
    * Null until the first call to getRichLinks fills it; results keep the order of contentIds.
    */
   protected BravelixList<RichLinkContent> richLinks;

   protected boolean ignoreThumbnails;

   public List<String> getContentIds() {
      return contentIds;
   }

   public BravelixList<RichLinkContent> getRichLinks() {
      if (richLinks == null) {
         richLinks = new BravelixList<RichLinkContent>();
         for (String id : getContentIds()) {
            ContentEntityObject ceo = null;
            try {
               RichLinkContent richLink = null;
               if (id.startsWith(ATTACHMENT_PREFIX)) {
                  id = id.substring(ATTACHMENT_PREFIX.length());
               }
               ceo = Confluence.getContentEntity(id);
               // canView returns false for any type it does not handle, so content found but not a
               // page, attachment or comment is skipped here as well.
               if (ceo != null && !canView(ceo)) {
                  continue;
               }
               if (ceo instanceof Attachment) {
                  richLink = RichLinkContent.get((Attachment)ceo);
               }
               else if (ceo instanceof AbstractPage) {
                  // Pages go through the shared rich-link cache, while attachments and comments
                  // build their preview directly.
                  richLink = RichLinkContentCacheAccessor
                     .getRichLinkContentCache().getRichLinkContent(
                        (AbstractPage)ceo);
               }
               else if (ceo instanceof Comment) {
                  richLink = RichLinkContent.get((Comment)ceo);
               }
               // A null entity means the id is not content, so it is tried as a space key and then
               // as a user key. Both lookups run, so if both succeed the user's preview replaces
               // the space's.
               if (ceo == null) {
                  Space space = Confluence.getSpace(id);
                  if (space != null && Confluence.hasPermission(Permission.VIEW, space)) {
                     richLink = RichLinkContent.get(space);
                  }
               }
               if (ceo == null) {
                  ConfluenceUser user = Confluence
                     .getConfluenceUserByUserKey(id);
                  if (user != null && Confluence.hasPermission(Permission.VIEW, user)) {
                     richLink = RichLinkContent.get(user);
                  }
               }
               if (richLink != null) {
                  richLinks.add(richLink);
               }
            }
            catch (Exception ex) {
               // Exceptions are caught per id so that one bad entry does not stop the others; ceo
               // may still be null in the message if the failure came before it was set.
               if (ex instanceof MacroExecutionException) {
                  BravelixLog.logWarning("Unable to create rich link for "
                     + ceo + ", likely due to an improperly configured "
                     + "macro. Details:", ex);
               } else {
                  BravelixLog.logWarning("Unable to create rich link for "
                     + ceo + " due to the following exception:", ex);
               }
            }
         }
      }
      return richLinks;
   }

   /**
    * Attachments and comments take their container's visibility, recursing until a page decides
    * it; anything else is denied.
    */
   private boolean canView(ContentEntityObject ceo) {
      if (ceo instanceof AbstractPage) {
         return Confluence.canRead((AbstractPage)ceo);
      }
      if (ceo instanceof Attachment) {
         return canView(((Attachment)ceo).getContainer());
      }
      if (ceo instanceof Comment) {
         return canView(((Comment)ceo).getContainer());
      }
      return false;
   }

   public boolean isIgnoreThumbnails() {
      return ignoreThumbnails;
   }

   public boolean isRenderingRichLinksAction() {
      return true;
   }

   @StrutsParameter
   public void setContentIds(List<String> contentIds) {
      this.contentIds = contentIds;
   }

   @StrutsParameter
   public void setIgnoreThumbnails(boolean ignoreThumbnails) {
      this.ignoreThumbnails = ignoreThumbnails;
   }
}
