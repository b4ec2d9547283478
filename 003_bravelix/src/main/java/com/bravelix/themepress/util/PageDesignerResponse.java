/*
 * Turns a page's layout macros into a nested JSON description for a page designer client.
 * jsonForElements and jsonForElement call each other: a "content-layer" macro nests its columns, a
 * "content-column" macro nests its blocks, and any other macro ends the recursion. Every element
 * gets an id from PageWrapper, a type taken from its macro name, the requested action, and a css
 * object holding its width.
 */
package com.bravelix.themepress.util;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.themepress.util.MacroParser;
import com.bravelix.themepress.model.PageWrapper;

import java.util.List;

public class PageDesignerResponse
{
   public final static String SUCCESS_KEY = "success";
   public final static String ELEMENTS_KEY = "elements";
   public final static String ID_KEY = "id";
   public final static String TYPE_KEY = "type";
   public final static String CSS_KEY = "css";
   public final static String ACTION_KEY = "action";
   public final static String RELOAD_KEY = "reload";
   public final static String CONTAINS_KEY = "contains";
   public final static String HTML_KEY = "html";

   /**
    * The reply shape is {"success": ..., "reload": ..., "elements": [...]}, with one element
    * object for each macro, in list order.
    */
   public static JSONObject jsonResponse(AbstractPage abstractPage, boolean success, //
         List<MacroDefinition> macros, String action, boolean reload) throws XhtmlException
   {
      JSONObject json = new JSONObject();

      json.put(SUCCESS_KEY, success); // convey success
      json.put(RELOAD_KEY, reload); // force a page reload
      json.put(ELEMENTS_KEY, jsonForElements(abstractPage, macros, action));

      return json;
   }

   public static JSONObject jsonForElement(AbstractPage abstractPage, //
         MacroDefinition elementMacro, String action) throws XhtmlException
   {
      PageWrapper pageWrapper = PageWrapper.get(abstractPage);
      JSONObject json = new JSONObject();

      json.put(ID_KEY, pageWrapper.getId(elementMacro));
      json.put(TYPE_KEY, elementType(elementMacro));
      json.put(ACTION_KEY, action);
      json.put(CSS_KEY, cssForElement(abstractPage, elementMacro));

      // nested elements
      List<MacroDefinition> contains = null;
      // Nested elements are parsed from the macro's body text. The "contains" key is added only
      // for these two macro names, so block-level elements have no "contains" entry at all.
      if (elementMacro.getName().equals("content-layer"))
      {
         contains = pageWrapper.columnsFromStorageFormat(elementMacro.getBodyText());
      }
      else if (elementMacro.getName().equals("content-column"))
      {
         contains = pageWrapper.blocksFromStorageFormat(elementMacro.getBodyText());
      }

      if (contains != null)
      {
         json.put(CONTAINS_KEY, jsonForElements(abstractPage, contains, action));
      }

      return json;
   }

   public static JSONArray jsonForElements(AbstractPage abstractPage, //
         List<MacroDefinition> macros, String action) throws XhtmlException
   {
      JSONArray json = new JSONArray();

      for (MacroDefinition macro : macros)
      {
         json.put(jsonForElement(abstractPage, macro, action));
      }

      return json;
   }

   public static JSONObject cssForElement(AbstractPage abstractPage, //
         MacroDefinition elementMacro) throws XhtmlException
   {
      JSONObject json = new JSONObject();
      // Only the "width" parameter of the macro is copied into the css object.
      json.put("width", MacroParser.getStringParameter(elementMacro, "width"));
      return json;
   }

   protected static String elementType(MacroDefinition macro)
   {
      // The type is the second hyphen-separated part of the macro name: "content-layer" gives
      // "layer", "a-b-c" gives "b", and a name without a hyphen gives "".
      return macro.getName().contains("-") ? macro.getName().split("-")[1] : "";
   }
}
