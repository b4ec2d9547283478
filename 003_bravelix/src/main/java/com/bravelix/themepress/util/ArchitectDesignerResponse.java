/*
 * Builds the JSON reply {"success": <flag>, "url": <page URL>} for a page. Confluence.getPageURL
 * can throw XhtmlException, which passes on to the caller.
 */
package com.bravelix.themepress.util;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;

public class ArchitectDesignerResponse
{
   public final static String SUCCESS_KEY = "success";
   public final static String PAGE_URL_KEY = "url";

   public static JSONObject jsonResponse(AbstractPage abstractPage, boolean success) throws XhtmlException
   {
      JSONObject json = new JSONObject();

      json.put(SUCCESS_KEY, success);
      json.put(PAGE_URL_KEY, Confluence.getPageURL(abstractPage));

      return json;
   }
}
