/*
 * Lists the macro keys offered for migration and moves pages from an old macro key to its
 * replacement. The replacement key and the manual flag for each old key are read as text
 * properties built from PROPERTIES_PREFIX. simpleMigrate takes the search results found for the
 * old key and loads each result's page or blog post. It renames the macro in the storage-format
 * body with two regex replacements, logs the new body and saves the page with a version comment
 * naming both keys.
 */
package com.bravelix.themepress.util;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;

import java.util.Arrays;
import java.util.List;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class ZenMacros {
	public static final String ACTIVE_BUTTON_MACRO = "active-button";
	public static final String ACTIVE_IMAGE_MACRO = "active-image";
	public static final String ADD_CLASS_MACRO = "add-class";
	public static final String ATTACHMENTS_LIST_MACRO = "attachments-list";
	public static final String BLOG_LINK_MACRO = "blog-link";
	public static final String BODY_CLASS_MACRO = "body-class";
	public static final String CLEAR_MACRO = "clear";
	public static final String CLICK_ELEMENT_MACRO = "click-element";
	public static final String COPY_ELEMENT_MACRO = "copy-element";
	public static final String DISAPPEAR_MACRO = "disappear";
	public static final String FACEBOOK_LIKE_MACRO = "facebook-likebox";
	public static final String FLEXIBLE_LINK_MACRO = "flexible-link";
	public static final String HIDE_PAGE_TITLE_MACRO = "hide-page-title";
	public static final String INCLUDE_MULTI_PAGE_CONTENT_MACRO = "include-multi-page-content";
	public static final String INCUDE_SECTION_MACRO = "include-section";
	public static final String MOVE_ELEMENT_MACRO = "move-element";
	public static final String NEW_WINDOW_MACRO = "new-window";
	public static final String PAGE_TURNERS_MACRO = "page-turners";
	public static final String PAGE_TREE_MACRO = "page-tree";
	public static final String RANDOM_CONTENT_MACRO = "random-content";
	public static final String RESTRICT_MACRO = "restrict";
	public static final String REVEAL_MACRO = "reveal";
	public static final String ROTATE_IMAGES_MACRO = "rotate-images";
	public static final String RSS_FEED_LINK_MACRO = "rss-feed-link";
	public static final String REDIRECT_MACRO = "redirect";
	public static final String RESTRICT_SECTION_MACRO = "restrict-section";
	public static final String SAME_WINDOW_MACRO = "same-window";
	public static final String WHOLE_SECTION_LINK_MACRO = "whole-section-link";
	public static final String SEO_META_DESCRIPTION_MACRO = "seo-meta-description";
	public static final String SEO_TITLE_MACRO = "seo-title";
	public static final String SIMPLE_CHILDREN_MACRO = "simple-children";
	public static final String SIMPLE_FAVORITES_MACRO = "simple-favorites";
	public static final String SIMPLE_SPACE_LIST_MACRO = "simple-space-list";
	public static final String SPACE_DESCRIPTION_MACRO = "space-description";
	public static final String SPACE_NAME_MACRO = "space-name";
	public static final String TIMEZONE_SELECTOR_MACRO = "timezone-selector";
	public static final String TOGGLE_LABEL_MACRO = "toggle-label";
	public static final String TWITTER_FEED_MACRO = "twitter-feed";
	public static final String WIDE_SCREEN_MACRO = "wide-screen";
	public static final String WISTIA_MACRO = "wistia";
	public static final String WRAP_MACRO = "wrap";
	public static final String ZEN_BUTTON_MACRO = "zen-button";
	public static final String ZEN_MASTER_MACRO = "zen-master";
	public static final String ZEN_SECTION_MACRO = "zen-section";
	/**
	 * Arrays.asList gives a fixed-size list: add or remove throws UnsupportedOperationException.
	 * The action's getAllZenMacros returns this same instance, in the order shown here.
	 */
	public static final List<String> ALL_ZEN_MACROS = Arrays.asList(

			ACTIVE_BUTTON_MACRO,

			ACTIVE_IMAGE_MACRO,

			ADD_CLASS_MACRO,

			ATTACHMENTS_LIST_MACRO,

			BLOG_LINK_MACRO,

			BODY_CLASS_MACRO,

			CLEAR_MACRO,

			CLICK_ELEMENT_MACRO,

			COPY_ELEMENT_MACRO,

			DISAPPEAR_MACRO,

			FACEBOOK_LIKE_MACRO,

			FLEXIBLE_LINK_MACRO,

			HIDE_PAGE_TITLE_MACRO,

			INCLUDE_MULTI_PAGE_CONTENT_MACRO,

			INCUDE_SECTION_MACRO,

			MOVE_ELEMENT_MACRO,

			NEW_WINDOW_MACRO,

			PAGE_TURNERS_MACRO,

			PAGE_TREE_MACRO,

			RANDOM_CONTENT_MACRO,

			RESTRICT_MACRO,

			REVEAL_MACRO,

			ROTATE_IMAGES_MACRO,

			RSS_FEED_LINK_MACRO,

			REDIRECT_MACRO,

			RESTRICT_SECTION_MACRO,

			SAME_WINDOW_MACRO,

			WHOLE_SECTION_LINK_MACRO,

			SEO_META_DESCRIPTION_MACRO,

			SEO_TITLE_MACRO,

			SIMPLE_CHILDREN_MACRO,

			SIMPLE_FAVORITES_MACRO,

			SIMPLE_SPACE_LIST_MACRO,

			SPACE_DESCRIPTION_MACRO,

			SPACE_NAME_MACRO,

			TIMEZONE_SELECTOR_MACRO,

			TOGGLE_LABEL_MACRO,

			TWITTER_FEED_MACRO,

			WIDE_SCREEN_MACRO,

			WISTIA_MACRO,

			WRAP_MACRO,

			ZEN_BUTTON_MACRO,

			ZEN_MASTER_MACRO,

			ZEN_SECTION_MACRO);
	/**
	 * PROPERTIES_PREFIX plus an old key names its replacement. Adding MIGRATION_SUFFIX names its
	 * migration mode, which is compared with MANUAL_FLAG.
	 */
	public static final String PROPERTIES_PREFIX = "com.bravelix.migrate.";
	public static final String MIGRATION_SUFFIX = ".migration";
	public static final String MANUAL_FLAG = "manual";

	/**
	 * The replacement key is the text for PROPERTIES_PREFIX plus the old key. For "wrap" the
	 * lookup is "com.bravelix.migrate.wrap".
	 */
	static public String getNewMacroKey(String oldMacroKey) {
		return Confluence.getText(PROPERTIES_PREFIX + oldMacroKey);
	}

	/**
	 * Reads PROPERTIES_PREFIX + key + MIGRATION_SUFFIX, e.g. "com.bravelix.migrate.wrap.migration".
	 * Only the value "manual", in any case, marks the key as manual.
	 */
	static public boolean manualMigration(String oldMacroKey) {
		return MANUAL_FLAG.equalsIgnoreCase(Confluence.getText(PROPERTIES_PREFIX
				+ oldMacroKey + MIGRATION_SUFFIX));
	}

	static public void simpleMigrate(String oldMacroName, String newMacroName,
			SearchResults searchResults) throws Exception {
		// Every result is visited in turn, and nothing in the loop catches exceptions. A failure
		// in getBodyAsString or savePage ends the method, so pages saved before it stay migrated
		// and later ones are left untouched.
		for (SearchResult searchResult : searchResults.getAll()) {
			AbstractPage abstractPage = Confluence
					.getPageOrBlogPost(searchResult);
			// A result that does not resolve to a page or blog post is logged as a warning and
			// skipped, so countAfter can stay above zero.
			if (abstractPage == null) {
				BravelixLog.logWarning("Failed to migrate macro "
						+ oldMacroName + " on page. Couldn't find "
						+ abstractPage);
				continue;
			}
			String storageFormat = Confluence.getBodyAsString(abstractPage);
			// The pattern matches only when the element name is followed by exactly one whitespace
			// character and then ac:name holding the old key. The match is rewritten with a single
			// space. With an old key "wrap" and a new key "new-wrap", <ac:macro ac:name="wrap">
			// becomes <ac:macro ac:name="new-wrap">. Closing tags carry no ac:name and are left
			// unchanged.
			storageFormat = storageFormat.replaceAll("(?s)ac:macro\\sac:name=\""
					+ oldMacroName + "\"", "ac:macro ac:name=\"" + newMacroName
					+ "\"");
			// This does the same rename for structured-macro elements. The first pattern never
			// touches them, because "ac:macro" does not occur inside "ac:structured-macro".
			storageFormat = storageFormat.replaceAll(
					"(?s)ac:structured-macro\\sac:name=\"" + oldMacroName
							+ "\"", "ac:structured-macro ac:name=\""
							+ newMacroName + "\"");
			// The whole rewritten body goes into the log for every page, so log size grows with
			// page size and with the number of results.
			BravelixLog.log("============================================ "
					+ "Migrating " + oldMacroName + " on " + abstractPage
					+ " to " + newMacroName + ":");
			BravelixLog
					.log("============================================ to storage format:");
			BravelixLog.log(storageFormat);
			// The body is passed to savePage even when neither pattern matched, so every resolved
			// result gets a save with this comment.
			Confluence.savePage(abstractPage, storageFormat,
					"Migrated macro " + oldMacroName + " to " + newMacroName,
					false, false);
			BravelixLog.log("Migrated macro " + oldMacroName + " to "
					+ newMacroName + " on " + abstractPage);
		}
	}
}
