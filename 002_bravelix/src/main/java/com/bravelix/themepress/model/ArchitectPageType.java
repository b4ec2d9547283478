package com.bravelix.themepress.model;

/**
 * Key fragments marking the kind of architect page reference stored in page metadata.
 */
public class ArchitectPageType {

	/**
	 * Used to identify saved meta data that an architect page reference was saved under
	 */
	public static final String BANNER = ".bravelix.banner.";
	public static final String MENU = ".bravelix.menu.";
	public static final String HEADER = ".bravelix.header.";
	public static final String LAYOUT = ".bravelix.layout.";
	public static final String FOOTER = ".bravelix.footer.";

}
