/*
 * Picks a user's profile page inside the space named by the "key" parameter and exposes its URL.
 */
package com.bravelix.themepress.user.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.bravelix.themepress.actions.BravelixActionSupport;
import com.bravelix.core.confluence.Confluence;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ViewProfileAction extends BravelixActionSupport
{
   protected String user;
   protected String key;
   
   public String execute() throws Exception
   {
      return SUCCESS;
   }
   
   public String getKey()
   {
      return key;
   }
   
   /**
    * The fallbacks run in order. If the space key finds no space, the site home page is returned.
    * If the user is unknown, or the space has no page titled with the user's full name, the space
    * home page is returned.
    */
   public AbstractPage getProfilePage()
   {
      Space space = Confluence.getSpace(getKey());
      if (space == null)
      {
         return Confluence.getSiteHomePage();
      }
      
      ConfluenceUser confluenceUser = Confluence.getConfluenceUser(getUser());
      AbstractPage page = confluenceUser == null ? null : Confluence.getPage(space,
            confluenceUser.getFullName());
      return page == null ? Confluence.getSpaceHomePage(space) : page;
   }

   public String getProfilePageUrl()
   {
      return getPageUrl(getProfilePage());
   }

   public String getUser()
   {
      return user;
   }

   @StrutsParameter
   public void setKey(String key)
   {
      this.key = key;
   }

   @StrutsParameter
   public void setUser(String user)
   {
      this.user = user;
   }
}
