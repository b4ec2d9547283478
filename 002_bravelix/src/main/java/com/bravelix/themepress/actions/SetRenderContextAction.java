/*
 * Stores on the page wrapper whether the page renders in page context, using the
 * bravelixRenderInPageContext value set through its setter, and answers with JSON success.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;

public class SetRenderContextAction extends AbstractPageDesignActionSupport {

  protected boolean bravelixRenderInPageContext;

  public String execute() throws Exception {
    getPageWrapper().setRenderContext(isBravelixRenderInPageContext());
    return jsonSuccess();
  }

  public boolean isBravelixRenderInPageContext() {
    return this.bravelixRenderInPageContext;
  }

  public void setBravelixRenderInPageContext(boolean bravelixRenderInPageContext) {
    this.bravelixRenderInPageContext = bravelixRenderInPageContext;
  }

  @Override
  public void validate() {
    super.validate();
    // Only users who can edit the current page pass validation; everyone else gets a permission
    // error.
    if (!Confluence.canEdit(getPage())) {
      addActionError(getText("bravelix.config.insufficient.permissions"));
    }
  }
}
