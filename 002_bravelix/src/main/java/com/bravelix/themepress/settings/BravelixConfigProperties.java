package com.bravelix.themepress.settings;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;

/**
 * BravelixConfigProperties provides the configured lists of css and javascript
 * resource files used by Theme Press.
 */
public class BravelixConfigProperties {
	
	/** Key for list of css files for ThemePress, used by all themes */
	public static final String CSS_ALL_FILES = "com.bravelix.themepress.cssAllFiles";
	
	/** Key for list of css files for ThemePress developers */
	public static final String CSS_ALL_DEVELOPER_FILES = "com.bravelix.themepress.cssAllDeveloperFiles";
	
	/**
	 * Keys for the edit and print css lists and the developer and regular javascript lists; each
	 * is resolved through Confluence.getText.
	 */
	public static final String CSS_EDIT_FILES = "com.bravelix.themepress.cssEditFiles";
	
	public static final String CSS_PRINT_FILES = "com.bravelix.themepress.cssPrintFiles";
	
	public static final String JS_DEVELOPER_FILES = "com.bravelix.themepress.jsDeveloperFiles";
	
	public static final String JS_FILES = "com.bravelix.themepress.jsFiles";

	/**
	 * The developer list is appended only while designing, separated by a space so the result
	 * stays one whitespace-separated list of names.
	 */
	public static String getCssAllFilesList() {
		String files = Confluence.getText(CSS_ALL_FILES);
		if(ExternalDevelopmentMode.isDesigning()) {
			files += " " + Confluence.getText(CSS_ALL_DEVELOPER_FILES);
		}
		return files;
	}
	
	public static String getCssEditFilesList() {
		String files = Confluence.getText(CSS_EDIT_FILES);
		return files;
	}

	public static String getCssPrintFilesList() {
		String files = Confluence.getText(CSS_PRINT_FILES);
		return files;
	}
	
	/**
	 * Designer files come first, so they are read before the regular files; with the flag off the
	 * result is just the regular list.
	 */
	public static String getJavaScriptFilesList(boolean includeDesignerSupport) {
		String files = "";
		if(includeDesignerSupport) {
			files += Confluence.getText(JS_DEVELOPER_FILES) + " ";
		}
		files += Confluence.getText(JS_FILES);
		return files;
	}


}
