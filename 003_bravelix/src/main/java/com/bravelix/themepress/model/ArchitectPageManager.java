/*
 * Finds which pages and spaces depend on a theme architect page. The isDefault methods compare a
 * page with the defaults held in BravelixThemeSettings. pagesUsingLayout reads the layout-id
 * metadata of every page in every space, and spacesUsingArchitectPage checks each space's six
 * assigned pages through SpaceWrapper.
 */
package com.bravelix.themepress.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.BravelixThemeSettings;

import java.util.ArrayList;
import java.util.List;

public class ArchitectPageManager {

   /**
    * equals is called on aPage, so it must not be null; a null default setting simply yields
    * false.
    */
   public static boolean isDefaultBanner(Page aPage) {
       return aPage.equals(BravelixThemeSettings.getDefaultBanner());
   }

   public static boolean isDefaultBlogLayout(Page aPage) {
      return aPage.equals(BravelixThemeSettings.getDefaultBlogLayout());
   }

   public static boolean isDefaultFooter(Page aPage) {
      return aPage.equals(BravelixThemeSettings.getDefaultFooter());
   }

   public static boolean isDefaultHeader(Page aPage) {
      return aPage.equals(BravelixThemeSettings.getDefaultHeader());
   }

   public static boolean isDefaultLayout(Page aPage) {
      return aPage.equals(BravelixThemeSettings.getDefaultLayout());
   }

   public static boolean isDefaultMenu(Page aPage) {
      return aPage.equals(BravelixThemeSettings.getDefaultMenu());
   }

   public static List <AbstractPage> pagesUsingLayout(Page layoutPage) {
      List <AbstractPage> pages = new ArrayList<AbstractPage>();
      // A null layout returns an empty list without scanning anything.
      if (layoutPage == null) return pages;
      String layoutPageId = layoutPage.getIdAsString();
      for (Space space : Confluence.getAllSpaces()) {
         for (AbstractPage page : Confluence.getAllAbstractPages(space)) {
            // The metadata value is parsed by StorableArchitecturePageReference.pageId and
            // compared as a string with the layout's id. Pages without the metadata give null and
            // never match. Every page of every space is visited, so the cost grows with the whole
            // site.
            String data = Confluence.getMetaData(page, "com.bravelix.themepress.layout.page.id");
            String pageLayoutId = BravelixString.isSet(data) ?  
               StorableArchitecturePageReference.pageId(data) : null;
            if (layoutPageId.equals(pageLayoutId)) {
               pages.add(page);
            }
         }
      }
      return pages;
   }

   public static List <Space> spacesUsingArchitectPage(Page architectPage) {
      List <Space> spaces = new ArrayList<Space>();
      if (architectPage == null) return spaces;
      for (Space space : Confluence.getAllSpaces()) {
         SpaceWrapper wrapper = SpaceWrapper.get(space);
         // A space is added once even when the page fills several of its roles, because the checks
         // stop at the first match.
         if (architectPage.equals(wrapper.getLayout()) ||
            architectPage.equals(wrapper.getBlogLayout()) ||
            architectPage.equals(wrapper.getBanner()) ||
            architectPage.equals(wrapper.getFooter()) ||
            architectPage.equals(wrapper.getHeader()) ||
            architectPage.equals(wrapper.getMenu()))
         {
            spaces.add(space);
         }
      }
      return spaces;
   }
}
