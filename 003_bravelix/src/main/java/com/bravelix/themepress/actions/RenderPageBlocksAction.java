/*
 * Renders every block macro of a page and returns them as a JSON list of id and HTML pairs. It
 * refuses content the user cannot read, and content that is not a Page. Each failure, including
 * those two refusals, is reported through setJSONError with the exception message.
 */
package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.MacroParser;
import com.bravelix.themepress.model.PageWrapper;

@AnonymousSiteAccess
public class RenderPageBlocksAction extends ThemePressActionSupport {

   public static final String BLOCK_ID_KEY = "blockId";

   public static final String BLOCK_KEY = "block";

   public static final String BLOCKS_KEY = "blocks";

   @AnonymousSiteAccess
   public String execute() throws Exception {
      try {
         // The read check comes before any rendering, so no block content is produced for
         // unreadable pages.
         if (!Confluence.canRead(getPage())) {
            throw new Exception("You don't have permission to do this.");
         }
         if (!(getPage() instanceof Page)) {
            throw new Exception("Presentations only supported for Confluence " +
            "pages.");
         }
         PageWrapper pageWrapper = PageWrapper.get(getPage());
         JSONArray blocks = new JSONArray();
         for (MacroDefinition blockMacro : pageWrapper.blocksForced()) {
            JSONObject json = new JSONObject();
            json.put(BLOCK_ID_KEY, MacroParser.getStringParameter(blockMacro,
               "id"));
            // The whole macro definition is rendered here, unlike the asynchronous action, which
            // renders only the body text.
            json.put(BLOCK_KEY, Confluence.render(blockMacro, getPage()));
            blocks.put(json);
         }
         JSONObject json = new JSONObject();
         json.put("success", true);
         json.put(BLOCKS_KEY, blocks);
         // A result looks like {"success":true,"blocks":[{"blockId":"b1","block":"<html>"}]}.
         setResult(json.toString());
         return SUCCESS;
      }
      catch (Exception ex) {
         // Exceptions thrown by the checks above end up here too, so their messages reach the
         // client as JSON errors.
         return setJSONError(ex.getMessage());
      }
   }
}
