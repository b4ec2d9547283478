/*
 * Holds the content property keys that store a page's window title and meta description.
 */
package com.bravelix.themepress.seo.model;

public class SEO
{
	public static final String SEO_WINDOW_TITLE = "com.zenfoundation.seo.window.title";
	public static final String SEO_META_DESCRIPTION = "com.zenfoundation.seo.meta.description";
}
