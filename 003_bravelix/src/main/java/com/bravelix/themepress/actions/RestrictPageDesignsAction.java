/*
 * Space administration screen for limiting which page layouts and frames may be used. The GET
 * execute loads the current restriction flag and lists into the fields the form renders. The POST
 * save writes the submitted fields back for the space. The same fields therefore serve both as
 * form output and as request input. validate records an error unless the user is a Confluence or
 * space administrator.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.themepress.designer.PageDesignRestrictions;

import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class RestrictPageDesignsAction extends SpaceAdminAction {

   protected String restrictPages;

   protected List<String> pageLayouts;

   protected List<String> pageFrames;

   @PermittedMethods({ HttpMethod.GET })
   public String execute() {
      // Set to "on" or null, matching what a checkbox submits. The save method parses it back
      // through BravelixBoolean.
      restrictPages = PageDesignRestrictions.restrictPageDesigns(getSpace())
         ? "on"
         : null;
      // Loads the saved lists so the form can show the current selections.
      pageFrames = PageDesignRestrictions.pageFrameRestrictionList(getSpace());
      pageLayouts = PageDesignRestrictions
         .pageLayoutRestrictionList(getSpace());
      return SUCCESS;
   }

   public List<String> getPageFrames() {
      return pageFrames;
   }

   public List<String> getPageLayouts() {
      return pageLayouts;
   }

   public String getRestrictPages() {
      return restrictPages;
   }

   @PermittedMethods({ HttpMethod.POST })
   public String save() {
      // The checkbox string is converted to a boolean here before it is stored.
      PageDesignRestrictions.saveRestrictPageDesigns(getSpace(),
         BravelixBoolean.booleanValue(getRestrictPages()));
      // The lists are stored as submitted; with nothing selected they may not have been set by the
      // request at all.
      PageDesignRestrictions
         .savePageLayoutRestrictionList(getSpace(), getPageLayouts());
      PageDesignRestrictions
         .savePageFrameRestrictionList(getSpace(), getPageFrames());
      return SUCCESS;
   }

   @StrutsParameter
   public void setPageFrames(List<String> pageFrames) {
      this.pageFrames = pageFrames;
   }

   @StrutsParameter
   public void setPageLayouts(List<String> pageLayouts) {
      this.pageLayouts = pageLayouts;
   }

   @StrutsParameter
   public void setRestrictPages(String restrictPages) {
      this.restrictPages = restrictPages;
   }

   @Override
   public void validate() {
      super.validate();
      // Either permission is enough; the error is added as an action error rather than thrown.
      if (!(Confluence.isConfluenceAdministrator() || Confluence
            .canAdministerSpace(getSpace()))) {
        addActionError(getText("bravelix.config.insufficient.permissions"));
      }
   }
}
