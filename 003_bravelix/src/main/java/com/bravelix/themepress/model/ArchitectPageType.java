package com.bravelix.themepress.model;

/**
 * Title markers with leading and trailing dots. Names are appended to them, for example
 * ".bravelix.menu.Demo".
 */
public class ArchitectPageType  {

   public static final String BANNER = ".bravelix.banner.";
   public static final String MENU = ".bravelix.menu.";
   public static final String HEADER = ".bravelix.header.";
   public static final String LAYOUT = ".bravelix.layout.";
   public static final String FRAME = ".bravelix.frame.";
   public static final String FOOTER = ".bravelix.footer.";
}
