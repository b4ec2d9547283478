/*
 * Works out where to send a request for a user's personal space. The destination is either that
 * space's overview page or a fallback page path built from the "fallback" parameter.
 */
package com.bravelix.themepress.user.actions;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.bravelix.themepress.actions.BravelixActionSupport;
import com.bravelix.core.confluence.Confluence;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ViewPersonalSpaceAction extends BravelixActionSupport
{
   protected String user;
   protected String fallback;

   public String execute() throws Exception
   {
      return SUCCESS;
   }

   /**
    * The personal space is used only when both the user and their personal space exist. For user
    * "jdoe" the result is "/spaces/viewspace.action?key=~jdoe"; otherwise it is "/display/"
    * followed by the fallback value.
    */
   public String getDestination()
   {
      ConfluenceUser confluenceUser = Confluence.getConfluenceUser(getUser());
      if (confluenceUser == null)
      {
         return getAugmentedFallback();
      }

      Space space = Confluence.getPersonalSpace(confluenceUser);
      return (space == null) ? getAugmentedFallback()
            : "/spaces/viewspace.action?key=~" + getUser();
   }

   protected String getAugmentedFallback()
   {
      return "/display/" + getFallback();
   }

   public String getFallback()
   {
      return fallback;
   }

   public String getUser()
   {
      return user;
   }

   @StrutsParameter
   public void setFallback(String fallback)
   {
      this.fallback = fallback;
   }

   @StrutsParameter
   public void setUser(String user)
   {
      this.user = user;
   }
}
