/*
 * Renders one block of a page on request. The caller supplies a block id, which PageWrapper looks
 * up on the current page. The block's body text is then rendered by Confluence in that page's
 * context and placed in body for the response.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.model.PageWrapper;

/**
 * Renders a block in the context of a page element.
 * 
 */
public class RenderAsynchronousBlockAction extends AbstractPageAction {

  protected String blockId;

  protected String body;

  public String execute() throws XhtmlException {

    PageWrapper pageWrapper = PageWrapper.get(getPage());

    MacroDefinition block = pageWrapper.block(getBlockId());

    // An unknown block id is not treated as an error: body is set to an empty string and SUCCESS
    // is still returned.
    if (block == null) {
      setBody("");
      return SUCCESS;
    }

    setBody(Confluence.render(block.getBodyText(), getPage()));

    return SUCCESS;
  }

  public String getBlockId() {
    return blockId;
  }

  public String getBody() {
    return body;
  }

  public void setBlockId(String blockId) {
    this.blockId = blockId;
  }

  public void setBody(String body) {
    this.body = body;
  }

}
