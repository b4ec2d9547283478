/*
 * Adds or removes a group on a space's page-tab access list through POST requests. validate runs
 * first and records an error unless the user is a Confluence administrator or can administer the
 * space. Any exception from the access helper becomes an action error and an ERROR result.
 */
package com.bravelix.themepress.actions;

import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.designer.ThemeDesignerAccess;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class PageTabAccessGroupAction extends ThemePressActionSupport {

   protected String group;

   @PermittedMethods( { HttpMethod.POST })
   public String add() throws Exception {
      try {
         ThemeDesignerAccess.addPageTabAccessGroup(getGroup(), getSpaceKey());
         // On success the group name is echoed back as the result.
         setResult(getGroup());
         return SUCCESS;
      }
      catch (Exception ex) {
         addActionError(ex.getMessage());
         return ERROR;
      }
   }

   @PermittedMethods( { HttpMethod.POST })
   public String remove() throws Exception {
      try {
         ThemeDesignerAccess.removePageTabAccessGroup(getGroup(), getSpaceKey());
         return SUCCESS;
      }
      catch (Exception ex) {
         addActionError(ex.getMessage());
         return ERROR;
      }
   }

   public String getGroup() {
      return group;
   }

   @StrutsParameter
   public void setGroup(String group) {
      this.group = group;
   }

   @Override
   public void validate() {
      super.validate();
      // Either permission is enough; the error is added as an action error rather than thrown.
      if (!(Confluence.isConfluenceAdministrator() || Confluence
         .canAdministerSpace(getSpaceKey()))) {
         addActionError(getText("bravelix.config.insufficient.permissions"));
      }
   }
}
