/*
 * Supplies default content for new theme pages and layout pieces. A lazily built static map turns
 * a key into a relative resource path. A key is a page title such as ".bravelix.footer.Simple", a
 * menu content path, or a layer, column or block name. getDefaultPageContents reads that path from
 * the Bravelix file area when such a file exists, otherwise from the bundled theme resources. The
 * map is built on first use and then shared by all calls.
 */
package com.bravelix.themepress.model;

import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BravelixPageElementDefaults {

   /**
    * These three public menu paths serve as both map key and resource path, so callers can pass
    * the path itself to getDefaultPageContents.
    */
   public static final String BRAVELIX_MENU_ONE_LEVEL_DEFAULT_CONTENT = 
      "default-content/default-menu-one-level.txt";
   
   public static final String BRAVELIX_MENU_TWO_LEVEL_DEFAULT_CONTENT =
      "default-content/default-menu-two-level.txt";
      
   public static final String BRAVELIX_MENU_PANELS_DEFAULT_CONTENT = 
	      "default-content/default-menu-panels.txt";
	   
   protected static final String BRAVELIX_HOME_PAGE_DEFAULT_FILE = 
	      "default-content/default-home-page.txt";
	    
   protected static final String BRAVELIX_MOBILE_HOME_PAGE_DEFAULT_FILE =
	      "default-content/default-mobile-home-page.txt";
	   
   protected static final String BRAVELIX_BANNER_EMPTY_FILE =
	      "default-content/default-banner-empty.txt";
	   
   protected static final String BRAVELIX_BANNER_MAINTENANCE_FILE =
	      "default-content/default-banner-maintenance.txt";
   
   protected static final String BRAVELIX_MENU_DEMO_DEFAULT_FILE = 
	      "default-content/default-menu-demo.txt";
	   
   protected static final String BRAVELIX_LAYOUT_COMMUNITY_FILE =
	      "default-content/default-layout-community.txt";
	   
   protected static final String BRAVELIX_HEADER_EMPTY_FILE =
	   "default-content/default-header-empty.txt";
	   
   protected static final String BRAVELIX_FOOTER_SIMPLE_DEFAULT_FILE =
	      "default-content/default-footer-simple.txt";
	    
   protected static final String BRAVELIX_FOOTER_DEMO_DEFAULT_FILE =
	      "default-content/default-footer-demo.txt";
	   
   protected static final String BRAVELIX_1_COLUMN_LAYER =
      "layer-1";
   protected static final String BRAVELIX_2_COLUMN_LAYER =
      "layer-2";
   protected static final String BRAVELIX_2_COLUMN_LEFT_LAYER =
      "layer-2-left";
   protected static final String BRAVELIX_2_COLUMN_RIGHT_LAYER =
      "layer-2-right";
   protected static final String BRAVELIX_3_COLUMN_LAYER =
      "layer-3";
   protected static final String BRAVELIX_3_COLUMN_MAIN_LAYER =
      "layer-3-main";
   protected static final String BRAVELIX_4_COLUMN_LAYER =
      "layer-4";

   public static final String BRAVELIX_LAYER =
      "layer";
   /**
    * "column" and "block" also serve as map keys, pointing to default-content/column.txt and
    * default-content/block.txt.
    */
   public static final String BRAVELIX_COLUMN =
      "column";
   public static final String BRAVELIX_BLOCK =
      "block";
   
   /**
    * This stays null until getPageElementResourceFiles first runs, so reading the field directly
    * before then gives null.
    */
   protected static Map<String, String> pageElementResourceFiles;
      
   /**
    * Looks up the resource file by page title. A file of that name in the Bravelix file area
    * overrides the bundled resource. Any IOException falls back to the bundled copy.
    */
   public static String getDefaultPageContents(String pageTitle) {
       String file = getPageElementResourceFiles().get(pageTitle);
       try {
          // The override is looked up under the same relative path as the bundled resource. For
          // example, default-content/default-footer-demo.txt in the Bravelix file area replaces
          // the bundled footer demo.
          File userSuppliedDefault = BravelixFile.getBravelixFile(file);
          if (userSuppliedDefault.exists())
             return BravelixFile.readFileUTF8(userSuppliedDefault);
       }
       catch (IOException e) {}
       return ThemeResourceServlet.themeResourceTextContents(file);
   }

   protected static Map<String, String> getPageElementResourceFiles() {
      // Only the first call fills the map; every later call returns the same instance without
      // rebuilding it.
      if (pageElementResourceFiles == null) {
         pageElementResourceFiles = new HashMap<String, String>();
         // ".bravelix" and ".bravelix.mobile" are home-page titles and carry no type marker.
         pageElementResourceFiles.put(".bravelix", BRAVELIX_HOME_PAGE_DEFAULT_FILE);
         pageElementResourceFiles.put(".bravelix.mobile", BRAVELIX_MOBILE_HOME_PAGE_DEFAULT_FILE);
         // Architect page keys join a type marker with a name: MENU plus "Demo" gives
         // ".bravelix.menu.Demo", the page title looked up.
         pageElementResourceFiles.put(ArchitectPageType.MENU + "Demo", BRAVELIX_MENU_DEMO_DEFAULT_FILE);
         pageElementResourceFiles.put(ArchitectPageType.LAYOUT + "Community", BRAVELIX_LAYOUT_COMMUNITY_FILE);
         pageElementResourceFiles.put(ArchitectPageType.HEADER + "Empty", BRAVELIX_HEADER_EMPTY_FILE);
         pageElementResourceFiles.put(ArchitectPageType.FOOTER + "Simple", BRAVELIX_FOOTER_SIMPLE_DEFAULT_FILE);
         pageElementResourceFiles.put(ArchitectPageType.FOOTER + "Demo", BRAVELIX_FOOTER_DEMO_DEFAULT_FILE);
         pageElementResourceFiles.put(ArchitectPageType.BANNER + "Empty", BRAVELIX_BANNER_EMPTY_FILE);
         pageElementResourceFiles.put(ArchitectPageType.BANNER + "Maintenance", BRAVELIX_BANNER_MAINTENANCE_FILE);
         pageElementResourceFiles.put(BRAVELIX_MENU_ONE_LEVEL_DEFAULT_CONTENT, BRAVELIX_MENU_ONE_LEVEL_DEFAULT_CONTENT);
         pageElementResourceFiles.put(BRAVELIX_MENU_TWO_LEVEL_DEFAULT_CONTENT, BRAVELIX_MENU_TWO_LEVEL_DEFAULT_CONTENT);
         pageElementResourceFiles.put(BRAVELIX_MENU_PANELS_DEFAULT_CONTENT, BRAVELIX_MENU_PANELS_DEFAULT_CONTENT);

         // Layer keys map to "default-content/" + name + ".txt", so "layer-3-main" reads
         // default-content/layer-3-main.txt.
         pageElementResourceFiles.put(BRAVELIX_1_COLUMN_LAYER, "default-content/" + BRAVELIX_1_COLUMN_LAYER + ".txt");
         pageElementResourceFiles.put(BRAVELIX_2_COLUMN_LAYER, "default-content/" + BRAVELIX_2_COLUMN_LAYER + ".txt");
         pageElementResourceFiles.put(BRAVELIX_2_COLUMN_LEFT_LAYER, "default-content/" + BRAVELIX_2_COLUMN_LEFT_LAYER + ".txt");
         pageElementResourceFiles.put(BRAVELIX_2_COLUMN_RIGHT_LAYER, "default-content/" + BRAVELIX_2_COLUMN_RIGHT_LAYER + ".txt");
         pageElementResourceFiles.put(BRAVELIX_3_COLUMN_LAYER, "default-content/" + BRAVELIX_3_COLUMN_LAYER + ".txt");
         pageElementResourceFiles.put(BRAVELIX_3_COLUMN_MAIN_LAYER, "default-content/" + BRAVELIX_3_COLUMN_MAIN_LAYER + ".txt");
         pageElementResourceFiles.put(BRAVELIX_4_COLUMN_LAYER, "default-content/" + BRAVELIX_4_COLUMN_LAYER + ".txt");
         pageElementResourceFiles.put(BRAVELIX_COLUMN, "default-content/" + BRAVELIX_COLUMN + ".txt");
         pageElementResourceFiles.put(BRAVELIX_BLOCK, "default-content/" + BRAVELIX_BLOCK + ".txt");
         
      }
      return pageElementResourceFiles;
   }
}
