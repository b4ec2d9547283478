/*
 * Renders a single block macro of the current page, picked by its id, so it can be loaded after
 * the page itself. The rendered HTML is placed in the body field for the view to read.
 */
package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.model.PageWrapper;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

@AnonymousSiteAccess
public class RenderAsynchronousBlockAction extends AbstractPageAction {

   protected String blockId;

   /**
    * Holds the output HTML; although it can be set as a request parameter, execute overwrites it
    * on both of its paths.
    */
   protected String body;

   @PermittedMethods( { HttpMethod.POST })
   @AnonymousSiteAccess
   public String execute() throws XhtmlException {
      PageWrapper pageWrapper = PageWrapper.get(getPage());
      MacroDefinition block = pageWrapper.block(getBlockId());
      // An unknown block id still returns SUCCESS, with an empty body instead of an error.
      if (block == null) {
         setBody("");
         return SUCCESS;
      }
      // Only the macro's inner body text is rendered, not the macro wrapper.
      setBody(Confluence.render(block.getBodyText(), getPage()));
      return SUCCESS;
   }

   public String getBlockId() {
      return blockId;
   }

   public String getBody() {
      return body;
   }

   @StrutsParameter
   public void setBlockId(String blockId) {
      this.blockId = blockId;
   }

   @StrutsParameter
   public void setBody(String body) {
      this.body = body;
   }
}
