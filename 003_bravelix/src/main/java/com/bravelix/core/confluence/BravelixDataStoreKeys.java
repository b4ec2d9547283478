package com.bravelix.core.confluence;

/**
 * The names under which the plug-in keeps its settings in the data store.
 */
public class BravelixDataStoreKeys {

	public static final String OVERRIDE_DEFAULT_KEY_ROOT = "com.bravelix.space.override.";

	/**
	 * The key of a space's "override the default page" flag for one kind of architect page. The
	 * kind may be given as the full key ("com.bravelix.space.override.banner"), as an architect
	 * page type (".bravelix.banner." or ".bravelix.banner") or as a bare word ("banner"); each of
	 * these gives "com.bravelix.space.override.banner".
	 */
	public static String overrideDefaultKeyFor(String defaultPageKey) {
		// Null, and a key already under the root, come back unchanged, so the method may be
		// applied to its own result.
		if (defaultPageKey == null || defaultPageKey.startsWith(OVERRIDE_DEFAULT_KEY_ROOT)) {
			return defaultPageKey;
		}
		String kind = defaultPageKey;
		if (kind.startsWith(".bravelix.")) {
			kind = kind.substring(".bravelix.".length());
		}
		// Only the text before the first remaining dot is kept: ".bravelix.banner." becomes
		// "banner." after the prefix is cut, and then "banner".
		int dot = kind.indexOf('.');
		if (dot >= 0) {
			kind = kind.substring(0, dot);
		}
		return OVERRIDE_DEFAULT_KEY_ROOT + kind;
	}
}
