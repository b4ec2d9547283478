/*
 * Migrates Zen macros on Confluence pages in white-listed spaces to replacement macros, and counts
 * which pages use them. Bulk operations share one path: a top-level method gets space keys from
 * Migrator.getWhiteListSpaceKeys, a space method walks the space's pages and skips those whose
 * ZenSection is a master, and a page method reads the storage format, rewrites it and saves it
 * with Confluence.savePageWithoutPermissionCheck. Rewrites either loop over MacroParser
 * definitions, re-extracting the first remaining macro each time, or run regular expressions over
 * the raw storage XHTML. zen-section migration rebuilds the page from layer, column and block
 * macros composed by PageWrapper. Each top-level migration either returns at once while
 * Migrator.isAuditing() is true or reaches page methods that then skip the save; counting writes
 * per-macro HTML link lists instead.
 */
package com.bravelix.themepress.migrator;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.MacroParser;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixMap;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.migrator.util.Logger;
import com.bravelix.themepress.model.PageWrapper;
import com.zenfoundation.core.Zen;
import com.zenfoundation.model.ZenSection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Utility methods for migrating Zen macros on Confluence pages. */
@SuppressWarnings("nls")
public class ZenMacros {
	
	/**
	 * Parameter names read from old macros or written to new ones; CLASS_PARAM and
	 * CONTENT_BLOCK_CSS_PARAM_KEY hold the same "class" key.
	 */
	public static final String BODY_PARAM = "body";
	public static final String CLASS_PARAM = "class";
	public static final String ID_PARAM = "id";
	public static final String NAME_PARAM = "name";
	public static final String PAGE_PARAM = "page";
	public static final String SECTION_NAME_PARAM = "section-name";
	public static final String SELECTOR_PARAM = "selector";
	public static final String TEXT_PARAM = "text";
	public static final String FILTER_PARAM = "filter";
	public static final String CATEGORIES_PARAM = "categories";
	/**
	 * "category" is written as the new filter value when a simple-space-list label filter is moved
	 * over, while LABEL_SETTING is not read in this class.
	 */
	public static final String CATEGORY_SETTING = "category";
    public static final String LABELS_PARAM = "labels";
	public static final String LABEL_SETTING = "label";
	
	/**
	 * Names of target macros that replace Zen macros in this class.
	 */
	public static final String CONTENT_BLOCK_MACRO = "content-block";
	public static final String HTML_ADD_CLASS_MACRO = "html-add-class";
	
	/**
	 * Keys copied one-for-one from a zen-section onto its new content-block in migrateZenSections;
	 * the width key is read from sections and written to columns instead.
	 */
	public static final String CONTENT_BLOCK_BACKGROUND_COLOR_PARAM_KEY = "background-color";
	public static final String CONTENT_BLOCK_BACKGROUND_IMAGE_PARAM_KEY = "background-image";
	public static final String CONTENT_BLOCK_CSS_PARAM_KEY = "class";
	public static final String CONTENT_BLOCK_HEIGHT_PARAM_KEY = "height";
	public static final String CONTENT_BLOCK_MARGIN_PARAM_KEY = "margin";
	public static final String CONTENT_BLOCK_PADDING_PARAM_KEY = "padding";
	public static final String CONTENT_BLOCK_NAME_PARAM_KEY = "name";
	public static final String CONTENT_COLUMN_WIDTH_PARAM_KEY = "width";
	
	/**
	 * Names of the Zen macros this class counts, removes or migrates; each is the ac:name value in
	 * storage format.
	 */
	public static final String ACTIVE_BUTTON_MACRO = "active-button";
	public static final String ACTIVE_IMAGE_MACRO = "active-image";
	public static final String ADD_CLASS_MACRO = "add-class";
	public static final String ATTACHMENTS_LIST_MACRO = "attachments-list";
	public static final String BLOG_LINK_MACRO = "blog-link";
	public static final String BODY_CLASS_MACRO = "body-class";
	public static final String CLEAR_MACRO = "clear";
	public static final String CLICK_ELEMENT_MACRO = "click-element";
	public static final String COMMENT_MACRO = "comment";
	public static final String COPY_ELEMENT_MACRO = "copy-element";
	public static final String DISAPPEAR_MACRO = "disappear";
	public static final String FACEBOOK_LIKE_MACRO = "facebook-likebox";
	public static final String FLEXIBLE_LINK_MACRO = "flexible-link";
	public static final String GALLERY_SCROLLER_MACRO = "gallery-scroller";
	public static final String HIDE_PAGE_TITLE_MACRO = "hide-page-title";
	public static final String INCLUDE_MULTI_PAGE_CONTENT_MACRO = "include-multi-page-content";
	public static final String INCLUDE_SECTION_MACRO = "include-section";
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
	 * Property keys are formed by PROPERTIES_PREFIX plus an old macro name: alone it maps to the
	 * new macro name, with MIGRATION_SUFFIX it flags manual migration, and with CUSTOM_URL_SUFFIX
	 * it names a custom action.
	 */
	public static final String PROPERTIES_PREFIX = "com.bravelix.migrate.";
	public static final String MIGRATION_SUFFIX = ".migration";
	public static final String CUSTOM_URL_SUFFIX = ".action";
	public static final String DEFAULT_MIGRATE_ACTION = "migratemacro";
	public static final String MANUAL_FLAG = "manual";
	public static final String TRANSPARENT = "transparent";
	
	/**
	 * Order matters: simpleMigrateSpaceAll handles each page's macros in this order, so zen-master
	 * is removed before zen-section runs and zen-section comes last. MOVE_ELEMENT_MACRO is not in
	 * the list, so counting and simpleMigrateAll do not visit it.
	 */
	public static final List<String> ALL_ZEN_MACROS = Arrays.asList(
		ACTIVE_BUTTON_MACRO, ACTIVE_IMAGE_MACRO, ADD_CLASS_MACRO, 
		ATTACHMENTS_LIST_MACRO, BLOG_LINK_MACRO, BODY_CLASS_MACRO, 
		CLEAR_MACRO, CLICK_ELEMENT_MACRO, COMMENT_MACRO, COPY_ELEMENT_MACRO,
		DISAPPEAR_MACRO, FACEBOOK_LIKE_MACRO, FLEXIBLE_LINK_MACRO,
		GALLERY_SCROLLER_MACRO, HIDE_PAGE_TITLE_MACRO, 
		INCLUDE_MULTI_PAGE_CONTENT_MACRO, INCLUDE_SECTION_MACRO, NEW_WINDOW_MACRO, 
		PAGE_TURNERS_MACRO, PAGE_TREE_MACRO, 
		RANDOM_CONTENT_MACRO, RESTRICT_MACRO, REVEAL_MACRO, 
		ROTATE_IMAGES_MACRO, RSS_FEED_LINK_MACRO, REDIRECT_MACRO, 
		RESTRICT_SECTION_MACRO, SAME_WINDOW_MACRO, WHOLE_SECTION_LINK_MACRO,
		SEO_META_DESCRIPTION_MACRO, SEO_TITLE_MACRO, SIMPLE_CHILDREN_MACRO, 
		SIMPLE_FAVORITES_MACRO, SIMPLE_SPACE_LIST_MACRO, 
		SPACE_DESCRIPTION_MACRO, SPACE_NAME_MACRO, 
		TIMEZONE_SELECTOR_MACRO, TOGGLE_LABEL_MACRO, 
		TWITTER_FEED_MACRO, WIDE_SCREEN_MACRO, WISTIA_MACRO, 
		WRAP_MACRO, ZEN_BUTTON_MACRO, ZEN_MASTER_MACRO, 
		ZEN_SECTION_MACRO);
	
	//=======================================================
	// Compose a content block macro for a zen section
	//=======================================================

    /** Create a content block macro based on a given zen-section macro definition */
    public static MacroDefinition composeBlockFromSection(
        MacroDefinition zenSection, PageWrapper pageWrapper) throws Exception {
        // The zen-section body text becomes the body of the new block, so nested markup moves over
        // unchanged.
        String zenSectionContent = zenSection.getBodyText();
        // PageWrapper builds the block; its parameters are filled next and later overwritten by
        // the explicit copies in migrateZenSections.
        MacroDefinition newBlock = 
            pageWrapper.composeBlockMacro(zenSectionContent);
        
        // parameter mappings
        Migrator.migrateZenSectionParametersToLayoutMacro(zenSection, newBlock, 
            pageWrapper.getConfluencePage(), pageWrapper.getConfluencePage());
        // The block is returned detached; the caller swaps it into the storage format in place of
        // the section.
        return newBlock;
    }

	//=======================================================
    // Count all pages using all Zen Macros
    //=======================================================

	/** Count all pages using all macros */
	public static BravelixMap<String,Integer> countAllPagesUsingMacros() 
		throws IOException {
		
		// Keys appear only when countMacrosOnPage runs for at least one page, so an empty white
		// list gives an empty map.
		BravelixMap<String,Integer> results = new BravelixMap<String,Integer>();
		
		// clear file for each macro
		for (String macroName: ALL_ZEN_MACROS) {
			// The two-argument write starts each macro's file fresh with an opening list tag;
			// every later write passes true to append.
			File macroFile = ZenMacros.getMacroLinksFile(macroName);
			BravelixFile.write("<ul>", macroFile);
			BravelixFile.write(BravelixString.lineSeparator(), macroFile, true);
		}
		
		// count pages
		List<String> keys  = Migrator.getWhiteListSpaceKeys(
			"Counting pages with Zen macros");
		// All spaces add to the same map and files, so each file ends up as one list covering
		// every space.
		for (String key: keys) {
			countPagesUsingMacrosInSpace(results, key);
		}
		
		// finish file for each macro
		for (String macroName: ALL_ZEN_MACROS) {
			// Closing tags are written only after all spaces are scanned, so an exception mid-run
			// leaves files without them.
			File macroFile = ZenMacros.getMacroLinksFile(macroName);
			BravelixFile.write("</ul>", macroFile, true);
			BravelixFile.write(BravelixString.lineSeparator(), macroFile, true);
		}
		
		Migrator.logFinishedMessage("Counting pages with Zen macros. Found: ");
		// Keys are logged in sorted order with their page counts, for example "wrap: 3 found on
		// pages."
		for (String macroName: (List<String>) results.sortedKeys()) {
			Logger.info(macroName + ": " + results.get(macroName) + " found on pages.");
		}
		
		return results;
	}
	
	/** Find and count all pages using macros in a space */
	public static void countPagesUsingMacrosInSpace(
		BravelixMap<String,Integer> results, String key) 
		throws IOException {
			
		// get all pages
		Space space = Confluence.getSpace(key);
		// Start and finish messages bracket the space so per-space progress shows in the log.
		Migrator.logStartingMessage(
			"  Counting zen macro pages in space: " + space.getName());
		List<AbstractPage> allAbstractPages = 
			Confluence.getAllAbstractPages(space);
		for (AbstractPage abstractPage: allAbstractPages) {
			// Master pages are left out of counts; every method in this class that walks a space
			// checks this the same way.
			if (ZenSection.forPageFromCache(abstractPage).isMaster()) {
				continue;
			}
			// The shared results map is updated in place, so counts add up across spaces.
			countMacrosOnPage(results, abstractPage);
		}
		Migrator.logFinishedMessage(
			"  Counting zen macro pages in space: " + space.getName());
	}
	
	/** Count macros on a given page */
	public static void countMacrosOnPage(
		BravelixMap<String,Integer> results, AbstractPage abstractPage) 
		throws IOException {
		
		// Each macro key is seeded with 0 before any check, so macros found on no page still
		// report 0 rather than being absent.
		for (String macroName: ALL_ZEN_MACROS) {
			if (!results.containsKey(macroName)) {
				results.put(macroName, 0);
			}
			// This check repeats per macro so the method can be called on its own; a master page
			// still gets all keys seeded but adds no counts.
			if (ZenSection.forPageFromCache(abstractPage).isMaster()) {
				continue;
			}
			// hasMacro answers yes or no, so the count is pages, not occurrences: a page with
			// three wrap macros adds 1.
			if (!MacroParser.hasMacro(abstractPage, macroName)) {
				continue;
			}
			results.put(macroName, results.get(macroName) + 1);
			// Each hit appends one list item holding the page link to that macro's file, for
			// example one line with the anchor between li tags.
			File macroFile = ZenMacros.getMacroLinksFile(macroName);
			BravelixFile.write("  <li>", macroFile, true);
			BravelixFile.write(Confluence.getPageLinkHTML(abstractPage), 
				macroFile, true);
			BravelixFile.write("</li>", macroFile, true);
			BravelixFile.write(BravelixString.lineSeparator(), macroFile, true);
		}
	}
	
	//=======================================================
    // Count pages using single Zen Macro
    //=======================================================

	/** Count pages using macro */
	public static int countPagesUsingMacro(String macroName) 
		throws IOException {
		
		// Only this macro's file is rewritten; files for other macros are untouched.
		File macroFile = ZenMacros.getMacroLinksFile(macroName);
		
		int count = 0;
		BravelixFile.write("<ul>", macroFile);
		BravelixFile.write(BravelixString.lineSeparator(), macroFile, true);
		
		List<String> keys  = Migrator.getWhiteListSpaceKeys(
			"Counting pages with " + macroName + " macros");
		for (String key: keys) {
			// Each space returns its own page count, summed here across white-listed spaces.
			count += countPagesUsingMacroInSpace(macroName, key, macroFile);
		}
		// The list is closed after the last space, giving one complete list per run.
		BravelixFile.write("</ul>", macroFile, true);
		BravelixFile.write(BravelixString.lineSeparator(), macroFile, true);
		Migrator.logFinishedMessage(
			"Counting pages with " + macroName + " macros. Found: " 
				+ count + " pages.");
		return count;
	}
	
	/** Count pages using macro in a space */
	public static int countPagesUsingMacroInSpace(
		String macroName, String key, File macroFile) 
		throws IOException {
			
		// get all pages
		Space space = Confluence.getSpace(key);
		int count = 0;
		// Trimming applies to the page lookup only; the file was already chosen from the name as
		// passed in.
		macroName = BravelixString.trimToString(macroName);
		List<AbstractPage> allAbstractPages = 
			Confluence.getAllAbstractPages(space);
		// Master pages are skipped before the macro test, so they are never counted or listed.
		for (AbstractPage abstractPage: allAbstractPages) {
			// find pages that use macro except master pages
			if (ZenSection.forPageFromCache(abstractPage).isMaster()) {
				continue;
			}
			if (MacroParser.hasMacro(abstractPage, macroName)) {
				// Counts pages, not macro occurrences, matching countMacrosOnPage.
				count++;
				BravelixFile.write("  <li>", macroFile, true);
				BravelixFile.write(Confluence.getPageLinkHTML(abstractPage), 
					macroFile, true);
				BravelixFile.write("</li>", macroFile, true);
				BravelixFile.write(BravelixString.lineSeparator(), 
					macroFile, true);
			}
		}
		// The count covers only this space; countPagesUsingMacro adds the totals.
		return count;
	}
	
	//=======================================================
    // Specific methods for fancy macros
    //=======================================================

	public static String customUrl(String oldMacroKey) {
		
		// see if we have a custom action
		String actionKey = 
			PROPERTIES_PREFIX + oldMacroKey + CUSTOM_URL_SUFFIX;
		// Looks up PROPERTIES_PREFIX + old key + CUSTOM_URL_SUFFIX; a result equal to the key
		// itself is treated as no entry.
		String custom = Confluence.getText(actionKey);
		// With a distinct entry that value is returned; otherwise the shared default action name
		// follows.
		if (!actionKey.equals(custom)) { return custom; }
		
		// return default action
		return DEFAULT_MIGRATE_ACTION;
	}

	/**
	 * Parses zen-section macros from the given storage text rather than from the saved page, so
	 * callers can work on an edited copy.
	 */
	public static List<MacroDefinition> extractZenSections(
		AbstractPage abstractPage,  String storageFormat) 
		throws XhtmlException { 
		
		return MacroParser.extractMacrosFromStorageFormat(
			abstractPage, storageFormat, ZEN_SECTION_MACRO);
	}
	
	/**
	 * Returns null when no macro of that name remains; the while-loops use this null to stop, so
	 * each loop ends only once every match has been replaced or removed.
	 */
	protected static MacroDefinition firstMacroFromStorageFormat(
		AbstractPage abstractPage, String storageFormat, String macroName) 
		throws XhtmlException { 
		
		List<MacroDefinition> macros = 
			MacroParser.extractMacrosFromStorageFormat(
				abstractPage, storageFormat, macroName);
		// Only the first macro is used, because every replacement changes the storage text and
		// earlier definitions would be stale.
		return macros.isEmpty() ? null : macros.get(0);
	}
	
	public static File getMacroLinksFile(String macroName) 
		throws IOException {
		// One file per macro in the migrator macros folder, for example "wrap" gives wrap.html.
		return new File(
			Migrator.getMigratorMacrosFolder(), macroName + ".html");
	}
	
	public static String getNewMacroKey(String oldMacroKey) {
		// Unlike customUrl, the lookup result is returned without comparing it to the key, so a
		// missing entry yields whatever getText gives for an unknown key.
		return Confluence.getText(PROPERTIES_PREFIX + oldMacroKey);
	}
	
	public static String getPagesWithMacroHTML(String macroName) 
		throws IOException {
		// Returns the list written by the count methods, so it reflects the last count run.
		return BravelixFile.readFile(getMacroLinksFile(macroName));
	}

	public static boolean manualMigration(String oldMacroKey) {
		String test = Confluence.getText(
			PROPERTIES_PREFIX + oldMacroKey + MIGRATION_SUFFIX);
		// True only when the property equals "manual" ignoring case, so "MANUAL" also matches; any
		// other value means automatic.
		return MANUAL_FLAG.equalsIgnoreCase(test);
	}

	//=======================================================
	// Migrate body-class macro to html-add-class
	//=======================================================

	/** Migrate body-class macro to html-add-class macro */
	public static void migrateBodyClassMacros() throws Exception {
		// Audit mode returns before any space is touched, because the page method below always
		// saves.
		if (Migrator.isAuditing()) { return; }
		List<String> keys  = Migrator.getWhiteListSpaceKeys(
			"Migrating body-class macros");
		for (String key: keys) {
			// Spaces are handled one after another, each page saved separately.
			migrateBodyClassMacrosInSpace(key);
		}
		Migrator.logFinishedMessage("Migrating body-class macros");
	}

	/** Migrate body-class macro to html-add-class macro in a space */
	public static void migrateBodyClassMacrosInSpace(String key) 
		throws Exception {
		
		Space space = Confluence.getSpace(key);
		List<AbstractPage> allAbstractPages = 
			Confluence.getAllAbstractPages(space);
		for (AbstractPage abstractPage: allAbstractPages) {
			// Master pages are left for their own migration.
			if (ZenSection.forPageFromCache(abstractPage).isMaster()) {
				continue;
			}
			ZenMacros.migrateBodyClassMacrosInPage(abstractPage);
		}
	}

	/** Migrate body-class macro to html-add-class macro in a page */
	public static void migrateBodyClassMacrosInPage(AbstractPage abstractPage) 
		throws Exception {
		
		// A cheap check on the stored page avoids parsing and saving pages without the macro.
		if (!MacroParser.hasMacro(abstractPage, BODY_CLASS_MACRO)) {
			return;
		}

		// replace body-class with html-add-class
		Logger.info("--- Migrating " + BODY_CLASS_MACRO + 
			" macros to " + HTML_ADD_CLASS_MACRO + " on page: " + 
			abstractPage.getSpaceKey() + " : " + abstractPage.getTitle());
		// Every parsed rewrite in this class starts from jiggleMacrosInStorageFormat, and all
		// later edits go to this local copy.
		String storageFormat = 
			MacroParser.jiggleMacrosInStorageFormat(abstractPage);

		// All body-class macros are extracted at once; each clone replaces its original while
		// still named body-class.
		List<MacroDefinition> oldAddClasses = 
			MacroParser.extractMacrosFromStorageFormat(
				abstractPage, storageFormat, BODY_CLASS_MACRO);
		for (MacroDefinition oldAddClass: oldAddClasses) {
			// The clone keeps the original parameters and body, then selector=body is added so the
			// new macro targets the page body.
			MacroDefinition newAddClass = 
				MacroParser.clone(oldAddClass);
			MacroParser.setParameter(newAddClass,
				SELECTOR_PARAM, "body", abstractPage);
			// Replacement happens before renaming, because extraction and matching here go by the
			// old name.
			storageFormat = 
				MacroParser.replaceMacroInStorageFormat(
					abstractPage, storageFormat, oldAddClass, newAddClass); 
		}

		// rename body-class to html-add-class
		storageFormat = MacroParser.renameMacroInStorageFormat(abstractPage, 
			storageFormat, BODY_CLASS_MACRO, HTML_ADD_CLASS_MACRO);

		// save pages
		Confluence.savePageWithoutPermissionCheck(abstractPage, storageFormat,
			"Migrated " + BODY_CLASS_MACRO + " to " + 
			HTML_ADD_CLASS_MACRO + " macros", false, false);
	}

	//=======================================================
	// Migrate click-element macro to html-link
	//=======================================================

	/** Migrate click-element macro to html-link macro */
	public static void migrateClickElementMacros() throws Exception {
		// Audit mode skips everything, as the page method saves unconditionally.
		if (Migrator.isAuditing()) { return; }
		List<String> keys  = Migrator.getWhiteListSpaceKeys(
			"Migrating click-element macros");
		for (String key: keys) {
			migrateClickElementMacrosInSpace(key);
		}
		Migrator.logFinishedMessage("Migrating click-element macros");
	}

	/** Migrate click-element macro to html-link macro in a space */
	public static void migrateClickElementMacrosInSpace(String key) 
		throws Exception {
		
		Space space = Confluence.getSpace(key);
		List<AbstractPage> allAbstractPages = 
			Confluence.getAllAbstractPages(space);
		for (AbstractPage abstractPage: allAbstractPages) {
			if (ZenSection.forPageFromCache(abstractPage).isMaster()) {
				continue;
			}
			// Pages without click-element return early inside the page method.
			ZenMacros.migrateClickElementMacrosInPage(abstractPage);
		}
	}

	/** Migrate click-element macro to html-link macro in a page */
	public static void migrateClickElementMacrosInPage(AbstractPage abstractPage) 
		throws Exception {
		
		// Pages without the macro are neither parsed nor saved.
		if (!MacroParser.hasMacro(abstractPage, CLICK_ELEMENT_MACRO)) {
			return;
		}

		// replace click-element
		Logger.info("--- Migrating " + CLICK_ELEMENT_MACRO + 
			" macros to html-link on page: " + 
			abstractPage.getSpaceKey() + " : " + abstractPage.getTitle());
		// The loop below always works on this local copy, which is saved once at the end.
		String storageFormat = 
			MacroParser.jiggleMacrosInStorageFormat(abstractPage);

		// Each pass takes the first click-element still in the text; replacing it with html-link
		// removes that name, so the next pass finds the next one.
		while (true) {
			MacroDefinition clickElement = 
				firstMacroFromStorageFormat(
					abstractPage, storageFormat, CLICK_ELEMENT_MACRO);
			// No click-element left means every one has been converted.
			if (clickElement == null) { break; }

			// copy parameters
			MacroDefinition htmlLink = 
				MacroParser.createMacroDefinition("html-link");

			// set body
			String bodyContents = clickElement.getBodyText();
			// The body moves over unchanged.
			MacroParser.setBody(htmlLink, bodyContents);
			
			// Only selector and link-text are carried across; other click-element parameters are
			// dropped.
			String selectorSetting = 
				MacroParser.getStringParameter(clickElement, SELECTOR_PARAM);
			
			String displayTextSetting = 
				MacroParser.getStringParameter(clickElement, "link-text");

			// use copied parameters
			MacroParser.setParameter(htmlLink, SELECTOR_PARAM, 
				selectorSetting, abstractPage);
			// The old link-text value becomes the new macro's text parameter.
			MacroParser.setParameter(htmlLink, TEXT_PARAM, 
				displayTextSetting, abstractPage);

			// Replacing in the text changes storageFormat, which is why the next pass re-extracts
			// rather than reusing a list.
			storageFormat = MacroParser.replaceMacroInStorageFormat(
				abstractPage, storageFormat, clickElement, htmlLink);
		}

		// save pages
		Confluence.savePageWithoutPermissionCheck(abstractPage, storageFormat,
			"Migrated " + CLICK_ELEMENT_MACRO + " to html-link macros", false, false);
	}

	//=======================================================
	// Migrate include-section macro to include-content
	//=======================================================

	
	/** Migrate include-section to include-content */
	public static void migrateIncludeSectionMacros() throws Exception {
		// No audit return here, so audit mode still walks pages and writes audit notes while the
		// page method skips the save.
		List<String> keys  = Migrator.getWhiteListSpaceKeys(
			"Migrating include-section macros");
		for (String key: keys) {
			migrateIncludeSectionMacrosInSpace(key);
		}
		Migrator.logFinishedMessage("Migrating include-section macros");
	}

	/** Migrate include-section to include-content */
	public static void migrateIncludeSectionMacrosInSpace(String key) 
		throws Exception {
		
		Space space = Confluence.getSpace(key);
		List<AbstractPage> allAbstractPages = 
			Confluence.getAllAbstractPages(space);
		for (AbstractPage abstractPage: allAbstractPages) {
			if (ZenSection.forPageFromCache(abstractPage).isMaster()) {
				continue;
			}
			// Pages without include-section return early inside the page method.
			ZenMacros.migrateIncludeSectionMacrosInPage(abstractPage);
		}
	}

	/** Migrate include-section to include-content */
	public static void migrateIncludeSectionMacrosInPage(AbstractPage abstractPage) 
		throws Exception {
		
		// Pages without the macro are skipped before parsing.
		if (!MacroParser.hasMacro(abstractPage, INCLUDE_SECTION_MACRO)) {
			return;
		}

		// show that we're replacing
		Logger.info("--- Migrating " + INCLUDE_SECTION_MACRO + " macros to include-content on page: " + 
			abstractPage.getSpaceKey() + " : " + abstractPage.getTitle());

		// replace include-section
		String storageFormat = 
			MacroParser.jiggleMacrosInStorageFormat(abstractPage);
		// Same first-match loop as click-element: each pass swaps the first include-section for an
		// include-content.
		while (true) {
			MacroDefinition includeSection = 
				firstMacroFromStorageFormat(
					abstractPage, storageFormat, INCLUDE_SECTION_MACRO);
			// Loop ends once no include-section remains in the working copy.
			if (includeSection == null) { break; }

			// copy parameters
			MacroDefinition includeContent = 
				MacroParser.createMacroDefinition("include-content");

			// set body
			String bodyContents = includeSection.getBodyText();
			// The body moves over unchanged.
			MacroParser.setBody(includeContent, bodyContents);
			
			String pageSetting = 
				MacroParser.getStringParameter(includeSection, PAGE_PARAM);
			
			String sectionNameSetting = 
				MacroParser.getStringParameter(includeSection, SECTION_NAME_PARAM);
			
			// trimToNull makes blank id or class count as not set, so whitespace alone triggers no
			// audit note.
			String idSetting = BravelixString.trimToNull(
				MacroParser.getStringParameter(includeSection, ID_PARAM));
			
			String classSetting = BravelixString.trimToNull(
				MacroParser.getStringParameter(includeSection, CLASS_PARAM));

			// use copied parameters
			MacroParser.setParameter(includeContent, 
				PAGE_PARAM, pageSetting, abstractPage);
			// section-name becomes block-names; id and class are not carried over and are only
			// reported below.
			MacroParser.setParameter(includeContent, 
				"block-names", sectionNameSetting, abstractPage);
			
			// these parameters were ignored in this migration
			if (idSetting != null || classSetting != null) {
				// Example: id "intro" and no class gives "...had 'id' set to intro"; both set
				// gives "'id' set to intro and 'class' set to wide".
				Logger.audit(abstractPage, 
					"Check custom CSS for include-content macro. "
					+ "The original Zen " + INCLUDE_SECTION_MACRO + " macro had " 
					+ (idSetting == null? "" : "'" + ID_PARAM + "' set to " + idSetting) 
					+ (idSetting == null || classSetting == null? "" : " and ")
					+ (classSetting == null? "" : "'" + CLASS_PARAM + "' set to " + classSetting),
					Logger.getAuditFile());
			}

			// Each replacement shrinks the set of include-section macros, ending the loop.
			storageFormat = MacroParser.replaceMacroInStorageFormat(
				abstractPage, storageFormat, includeSection, includeContent);
		}

		// save pages
		if (!Migrator.isAuditing()) {
			// Saved only outside audit mode, which is how the audit-only run leaves pages
			// unchanged.
			Confluence.savePageWithoutPermissionCheck(abstractPage, storageFormat,
				"Migrated " + INCLUDE_SECTION_MACRO + " macros to include-content macros",
				false, false);
		}
	}

	//=======================================================
	// Migrate simple-space-list to list-spaces
	//=======================================================


	/** Migrate simple-space-list to list-spaces */
	public static void migrateSimpleSpaceListMacros() throws Exception {
		// No audit return here either; audit notes about moved labels are still written.
		List<String> keys  = Migrator.getWhiteListSpaceKeys(
			"Migrating simple-space-list macros");
		for (String key: keys) {
			migrateSimpleSpaceListMacrosInSpace(key);
		}
		Migrator.logFinishedMessage("Migrating simple-space-list macros");
	}

	/** Migrate simple-space-list to list-spaces in a space */
	public static void migrateSimpleSpaceListMacrosInSpace(String key) 
		throws Exception {
		
		Space space = Confluence.getSpace(key);
		List<AbstractPage> allAbstractPages = 
			Confluence.getAllAbstractPages(space);
		for (AbstractPage abstractPage: allAbstractPages) {
			if (ZenSection.forPageFromCache(abstractPage).isMaster()) {
				continue;
			}
			// Pages without simple-space-list return early inside the page method.
			ZenMacros.migrateSimpleSpaceListMacrosInPage(abstractPage);
		}
	}

	/** Migrate simple-space-list to list-spaces in a page */
	public static void migrateSimpleSpaceListMacrosInPage(AbstractPage abstractPage) 
		throws Exception {
		
		// Pages without the macro are skipped before parsing.
		if (!MacroParser.hasMacro(abstractPage, SIMPLE_SPACE_LIST_MACRO)) {
			return;
		}

		// show that we're replacing
		Logger.info("--- Migrating " + SIMPLE_SPACE_LIST_MACRO + " macros to list-spaces on page: " + 
			abstractPage.getSpaceKey() + " : " + abstractPage.getTitle());

		// replace simple-space-list
		String storageFormat = 
			MacroParser.jiggleMacrosInStorageFormat(abstractPage);
		// Same first-match loop: each pass replaces the first simple-space-list found.
		while (true) {
			MacroDefinition simpleSpacesList = 
				firstMacroFromStorageFormat(
					abstractPage, storageFormat, SIMPLE_SPACE_LIST_MACRO);
			// Loop ends when none remain.
			if (simpleSpacesList == null) { break; }

			// rename macro and copy parameters
			MacroDefinition listSpaces = 
				MacroParser.createMacroDefinition("list-spaces");
			// All parameters and body are copied, then the name is set, so unmapped settings carry
			// over as they are.
			MacroParser.copy(simpleSpacesList, listSpaces);
			MacroParser.setName(listSpaces, "list-spaces");
			
			// migrate labels filter to category filter
			String filterSetting = 
				MacroParser.getStringParameter(listSpaces, FILTER_PARAM);
			// Only filter="label" is rewritten; any other filter value stays as copied.
			if ("label".equals(filterSetting)) {
				String labelsSetting = 
					MacroParser.getStringParameter(listSpaces, LABELS_PARAM);
				// The filter becomes "category" and the labels value moves into categories, for
				// example labels "a,b" becomes categories "a,b".
				MacroParser.setParameter(listSpaces, FILTER_PARAM, 
					CATEGORY_SETTING, abstractPage);
				MacroParser.setParameter(listSpaces, CATEGORIES_PARAM, 
					labelsSetting, abstractPage);
				// The old labels parameter is dropped so only the category filter remains.
				MacroParser.removeParameter(listSpaces, LABELS_PARAM, 
					abstractPage);
				
				// Each converted macro gets its own audit note for manual checking.
				Logger.audit(abstractPage, "Check list-spaces macro. "
					+ "The original Zen " + SIMPLE_SPACE_LIST_MACRO 
					+ " macro used labels which were moved to the category filter.",
					Logger.getAuditFile());
			}

			// Replaces the original in the working copy, removing one simple-space-list per pass.
			storageFormat = MacroParser.replaceMacroInStorageFormat(
				abstractPage, storageFormat, simpleSpacesList, listSpaces);
		}

		// save pages
		if (!Migrator.isAuditing()) {
			// Saved only outside audit mode.
			Confluence.savePageWithoutPermissionCheck(abstractPage, storageFormat,
				"Migrated " + SIMPLE_SPACE_LIST_MACRO + " macros to list-spaces macros",
				false, false);
		}
	}

	//=======================================================
    // Migrate zen-section to content-blocks
    //=======================================================

    /** Migrate zen-section to content-block */
    public static void migrateZenSections() throws Exception {
        // No audit return; the page method guards both its own save and the duplicate-id save.
        List<String> keys  = Migrator.getWhiteListSpaceKeys(
            "Migrating zen-section macros");

        for (String key: keys) {
            migrateZenSectionsInSpace(key);
        }
        Migrator.logFinishedMessage("Migrating zen-section macros");
    }

    /** Migrate zen-section to content-block in a space */
    public static void migrateZenSectionsInSpace(String key) throws Exception {
        Space space = Confluence.getSpace(key);
        List<AbstractPage> allAbstractPages = 
            Confluence.getAllAbstractPages(space);
        for (AbstractPage abstractPage: allAbstractPages) {
            // Master pages are skipped here.
            if (ZenSection.forPageFromCache(abstractPage).isMaster()) {
                continue;
            }
            ZenMacros.migrateZenSectionsInPage(abstractPage);
        }
    }

    /** Migrate zen-section to content-block in a page */
    public static void migrateZenSectionsInPage(AbstractPage abstractPage) 
        throws Exception {
        
        // Pages with no zen-section are left untouched.
        if (!MacroParser.hasMacro(abstractPage, ZEN_SECTION_MACRO)) {
        	return;
        }

        // show that we're replacing
        Logger.info("--- Migrating zen-sections to content-blocks on page: " + 
            abstractPage.getSpaceKey() + " : " + abstractPage.getTitle());
        
		// Duplicate ids are resolved before the page is read for reordering below.
		checkForDuplicateSectionIds(abstractPage);
        
        // loop through zen-sections marking wrap instances
        Boolean firstColumn = true;
        Boolean twoColumns = false;
        // One PageWrapper serves every block, column and layer composed for this page.
        PageWrapper pageWrapper = PageWrapper.get(abstractPage);
        // migratedStorageFormat collects finished layers, originalStorageFormat shrinks as
        // sections are used, and tempStorageFormat holds the open layer's content.
        String migratedStorageFormat = "";
        // The reordered text places the zen-sections first, in reordered sequence, followed by the
        // rest of the page.
        String originalStorageFormat = reOrderMacrosInStorageFormat(
            abstractPage);
        String tempStorageFormat = "";
        // Macros of every name are extracted, as cropTabbedGroup needs the content-blocks around
        // tabbed sections too.
        List<MacroDefinition> allMacros = MacroParser
            .extractMacrosFromStorageFormat(abstractPage, originalStorageFormat);
        // Tab ids in first-appearance order, for example sections with tabs a, a, b give [a, b].
        List<String> tabGroups = getTabGroups(allMacros);
        ListIterator<String> tabGroupsIterator = tabGroups.listIterator();
        // loop through each tab group or Zen section
        if (tabGroups.size() > 0) {
            // Each pass takes the first remaining zen-section; the tab id from the iterator is
            // used only for cropping a group.
            while (tabGroupsIterator.hasNext()) {
                String tabId = tabGroupsIterator.next();
                // output the content cleanly if on two columns
                String width = "";
                // check first that the zen-section exists
                MacroDefinition zenSection = 
                    firstMacroFromStorageFormat(abstractPage, 
                    originalStorageFormat, ZEN_SECTION_MACRO);
                // eval if multicolumn
                twoColumns = checkForColumns(abstractPage, zenSection)
                    || !firstColumn;
                // Width is read only for column sections; otherwise the column is built with no
                // width.
                if (twoColumns) {
                    if (MacroParser.hasParameter(zenSection, 
                        CONTENT_COLUMN_WIDTH_PARAM_KEY)) {
                        width = MacroParser.getStringParameter(zenSection, 
                            CONTENT_COLUMN_WIDTH_PARAM_KEY);
                        }
                }
                // A tabbed section pulls in its whole group: the cropped text is built from
                // allMacros, the list taken before any removal.
                if (MacroParser.hasParameter(zenSection, "tab")) {
                    // take a selection of the tabbed sections and turn into
                    // sorted tab
                    String croppedStorageFormat = cropTabbedGroup(abstractPage,
                        originalStorageFormat, allMacros, tabId);
                    // remove the cropped macros as we have used them
                    List<MacroDefinition> croppedMacros = MacroParser
                        .extractMacrosFromStorageFormat(abstractPage,
                        croppedStorageFormat);
                    // Every cropped macro is removed from the remaining text so it is not migrated
                    // a second time.
                    for (MacroDefinition macro : croppedMacros) {
                        originalStorageFormat = MacroParser
                            .removeMacroFromStorageFormat(abstractPage,
                            originalStorageFormat, macro);
                    }
                    // call migrate on the cropped storage format
                    String tabbedStorageFormat = migrateZenSections(
                        abstractPage, croppedStorageFormat,
                        Boolean.valueOf(true));
                    // wrap column with tabbed blocks
                    tempStorageFormat = tempStorageFormat
                        + wrapContentInColumn(abstractPage, pageWrapper,
                        tabbedStorageFormat, width, true);
                }
                // An untabbed section is used on its own, so no group was consumed for this tab
                // id.
                if (!MacroParser.hasParameter(zenSection, "tab")) {
                    // remove the section as we have used it
                    originalStorageFormat = MacroParser.removeMacroFromStorageFormat(
                        abstractPage, originalStorageFormat, zenSection);
                    // call migrate on the untabbed section only
                    String sectionStorageFormat = migrateZenSections(
                        abstractPage,
                        MacroParser.macroAsStorageFormat(abstractPage, zenSection),
                        Boolean.valueOf(false));
                    // wrap column with untabbed blocks
                    tempStorageFormat = tempStorageFormat
                        + wrapContentInColumn(abstractPage, pageWrapper,
                        sectionStorageFormat, width, false);
                    // section was incremented and needs to be decremented
                    tabGroupsIterator.previous();
                }
                // A layer closes when a column pair completes or when a single full-width section
                // stands alone; otherwise the content waits as a first column. Example: A floats
                // with width 50% and B does not: A waits, then B becomes a column because one is
                // pending, and the layer holds both.
                if ((!firstColumn && twoColumns) ||
                    (firstColumn && !twoColumns)) {
                    // wrap column in layer and add to page content
                    tempStorageFormat = wrapContentInLayer(abstractPage,
                        pageWrapper, tempStorageFormat, false);
                    // The finished layer is appended in order and the pending state is reset.
                    migratedStorageFormat = migratedStorageFormat
                        + tempStorageFormat;
                    tempStorageFormat = "";
                    firstColumn = true;
                    twoColumns = false;
                } else {
                    // not time to wrap didn't do anything
                    firstColumn = false;
                }
            }
            // check to make sure there are no left over two columns
            if (twoColumns) {
                // check for remaining zen-sections
                MacroDefinition zenSection = 
                    firstMacroFromStorageFormat(abstractPage,
                    originalStorageFormat, ZEN_SECTION_MACRO);
                // remove the section as we have used it
                originalStorageFormat = MacroParser
                    .removeMacroFromStorageFormat(abstractPage,
                    originalStorageFormat, zenSection);
                // call migrate on the untabbed section only
                String sectionStorageFormat = migrateZenSections(abstractPage,
                    MacroParser.macroAsStorageFormat(abstractPage, zenSection),
                    Boolean.valueOf(false));
                // The partner column is added with no width and the pair is closed into a layer.
                tempStorageFormat = tempStorageFormat
                    + wrapContentInColumn(abstractPage, pageWrapper,
                    sectionStorageFormat, "", false);
                // wrap column in layer and add to page content
                tempStorageFormat = wrapContentInLayer(abstractPage,
                    pageWrapper, tempStorageFormat, false);
                migratedStorageFormat = migratedStorageFormat
                    + tempStorageFormat;
                tempStorageFormat = "";
            }
            // check that layer is not empty for first column
            if (BravelixString.isSet(tempStorageFormat)) {
                tempStorageFormat = wrapContentInLayer(abstractPage,
                    pageWrapper, tempStorageFormat, false);
                    migratedStorageFormat = migratedStorageFormat
                        + tempStorageFormat;
            }
            // reset flags and check for remaining tabs
            tempStorageFormat = "";
            firstColumn = true;
            // Sections left after the tab ids run out are handled here; unlike the loops before
            // and after, the column test does not OR in a pending column.
            while (true) {
                String width = "";
                MacroDefinition zenSection = 
                    firstMacroFromStorageFormat(abstractPage,
                    originalStorageFormat, ZEN_SECTION_MACRO);
                // Loop ends once no zen-section remains, so after this branch the page holds none.
                if (zenSection == null) {
                    break;
                }
                // eval if multicolumn
                twoColumns = checkForColumns(abstractPage, zenSection);
                // Width is read only when the section floats with a width.
                if (twoColumns) {
                    // check to see if width is set on the section
                    width = MacroParser.hasParameter(zenSection,
                        CONTENT_COLUMN_WIDTH_PARAM_KEY) ? MacroParser
                        .getStringParameter(zenSection,
                        CONTENT_COLUMN_WIDTH_PARAM_KEY) : "";
                }
                // remove the section as we have used it
                originalStorageFormat = MacroParser.removeMacroFromStorageFormat(
                    abstractPage, originalStorageFormat, zenSection);
                // call migrate on the untabbed section only
                String sectionStorageFormat = migrateZenSections(abstractPage,
                    MacroParser.macroAsStorageFormat(abstractPage, zenSection),
                    Boolean.valueOf(false));
                // Every section here is wrapped in a column before the layer decision.
                tempStorageFormat = tempStorageFormat
                    + wrapContentInColumn(abstractPage, pageWrapper,
                    sectionStorageFormat, width, false);
                // Same layer rule as the tab loop: close on a completed pair or a lone full-width
                // section.
                if ((!firstColumn && twoColumns)
                    || (firstColumn && !twoColumns)) {
                    // wrap column in layer and add to page content
                    tempStorageFormat = wrapContentInLayer(abstractPage,
                        pageWrapper, tempStorageFormat, false);
                    migratedStorageFormat = migratedStorageFormat
                        + tempStorageFormat;
                    tempStorageFormat = "";
                    firstColumn = true;
                } else {
                    // not time to wrap didn't do anything
                    firstColumn = false;
                }
            }
            // check that the final column isn't empty
            if (BravelixString.isSet(tempStorageFormat)) {
                // wrap layer
                migratedStorageFormat = migratedStorageFormat
                    + wrapContentInLayer(abstractPage, pageWrapper,
                    tempStorageFormat, Boolean.valueOf(false));
            }
            // convert what remains of the page
            tempStorageFormat = migrateZenSections(abstractPage,
                originalStorageFormat, Boolean.valueOf(false));
            // check that the final column isn't empty
            if (BravelixString.isSet(tempStorageFormat)) {
                // wrap layer
                migratedStorageFormat = migratedStorageFormat
                    + wrapContentInLayer(abstractPage, pageWrapper,
                    tempStorageFormat, Boolean.valueOf(true));
            }
            // added once: not again as remaining content below
            tempStorageFormat = "";
        }
        // layer or column
        Boolean wrapColumn = false;
        // After the tabbed branch no zen-section remains, so this loop runs only for pages without
        // tab ids.
        while (firstMacroFromStorageFormat(abstractPage, originalStorageFormat,
            ZEN_SECTION_MACRO) != null) {
            // loop through to find blocks to convert to content
            // output the content cleanly if on two columns
            String width = "";
            // ensure zen-section still exists
            MacroDefinition zenSection = 
                firstMacroFromStorageFormat(abstractPage,
                originalStorageFormat, ZEN_SECTION_MACRO);
            // eval if section should be in column
            twoColumns = checkForColumns(abstractPage, zenSection)
                || !firstColumn;
            // Width is read only for column sections.
            if (twoColumns) {
                // check to see if width is set on the section
                if (MacroParser.hasParameter(zenSection,
                    CONTENT_COLUMN_WIDTH_PARAM_KEY)) {
                    width = MacroParser.getStringParameter(zenSection,
                        CONTENT_COLUMN_WIDTH_PARAM_KEY);
                }
                // close pending single column content before starting columns
                if (BravelixString.isSet(tempStorageFormat) && wrapColumn) {
                    tempStorageFormat = wrapContentInColumn(abstractPage,
                        pageWrapper, tempStorageFormat, "", false);
                    tempStorageFormat = wrapContentInLayer(abstractPage,
                        pageWrapper, tempStorageFormat, false);
                    migratedStorageFormat = migratedStorageFormat
                        + tempStorageFormat;
                    tempStorageFormat = "";
                    wrapColumn = false;
                    firstColumn = true;
                }
                // call migrate on the full section
                String sectionStorageFormat = migrateZenSections(abstractPage,
                    MacroParser.macroAsStorageFormat(abstractPage, zenSection),
                    Boolean.valueOf(false));
                // wrap column with untabbed blocks
                tempStorageFormat = tempStorageFormat
                    + wrapContentInColumn(abstractPage, pageWrapper,
                    sectionStorageFormat, width, false);
            } else {
                // call migrate on the full section
                String sectionStorageFormat = migrateZenSections(abstractPage,
                    MacroParser.macroAsStorageFormat(abstractPage, zenSection),
                    Boolean.valueOf(false));
                // Plain blocks wait in tempStorageFormat until a later section or the final flush
                // wraps them.
                tempStorageFormat = tempStorageFormat + sectionStorageFormat;
                wrapColumn = true;
            }
            // remove the section as we have used it
            originalStorageFormat = MacroParser.removeMacroFromStorageFormat(
                abstractPage, originalStorageFormat, zenSection);
            // The second column of a pair closes the layer; otherwise the section now waits as a
            // first column.
            if (!firstColumn && twoColumns) {
                // wrap column in layer and add to page content
                tempStorageFormat = wrapContentInLayer(abstractPage,
                    pageWrapper, tempStorageFormat, false);
                migratedStorageFormat = migratedStorageFormat
                    + tempStorageFormat;
                tempStorageFormat = "";
                firstColumn = true;
            } else {
                // no other columns have found
                firstColumn = false;
            }
        }
        // Whatever is still pending is wrapped into a column and a layer at the end.
        if (BravelixString.isSet(tempStorageFormat)) {
            // wrap column in layer and add to page content
            tempStorageFormat = wrapContentInColumn(abstractPage, pageWrapper,
                tempStorageFormat, "", false);
            tempStorageFormat = wrapContentInLayer(abstractPage, pageWrapper,
                tempStorageFormat, false);
            migratedStorageFormat = migratedStorageFormat + tempStorageFormat;
        }
        // convert what remains of the page, as the tabbed path does above
        if (tabGroups.isEmpty()) {
            tempStorageFormat = migrateZenSections(abstractPage,
                originalStorageFormat, Boolean.valueOf(false));
            // Non-section content becomes a final layer with its own column; an empty remainder
            // adds nothing.
            if (BravelixString.isSet(tempStorageFormat)) {
                migratedStorageFormat = migratedStorageFormat
                    + wrapContentInLayer(abstractPage, pageWrapper,
                    tempStorageFormat, Boolean.valueOf(true));
            }
        }

        // save pages
        if (!Migrator.isAuditing()) {
        	// The rebuilt page replaces the whole body, and is saved only outside audit mode.
        	Confluence.savePageWithoutPermissionCheck(abstractPage,
	            migratedStorageFormat, "Migrated Zen Sections to Theme Press Blocks", 
	            false, false);
        }
    }
    
    /**
	 * Takes a group of zen-section tabs and crops the zen-sections and block
	 * content out for manipulation
	 */
    private static String cropTabbedGroup(AbstractPage abstractPage,
        String storageFormat, List<MacroDefinition> macros, String tabId)
        throws Exception {
        // Walks the full macro list in order and collects storage text for the group's
        // zen-sections plus the content-blocks beside them; other macros are ignored.
        String croppedStorageFormat = "";
        // Example: for [zen-section tab a, content-block, zen-section tab b] with tabId a, the
        // first section is kept, the block is kept because its neighbour is tabbed, and the walk
        // stops at the tab change, giving section a plus the block.
        for (int cursor = 0; cursor < macros.size(); cursor++) {
            // check the content-block and see the next is a tab
            if (macros.get(cursor).getName().equals(CONTENT_BLOCK_MACRO)
                && cursor + 1 < macros.size()) {
                // next macro is a content block
                if (macros.get(cursor + 1).getName()
                    .equals(CONTENT_BLOCK_MACRO)) {
                    // A content-block followed by another content-block is kept and the walk goes
                    // on.
                    croppedStorageFormat = croppedStorageFormat
                        + MacroParser.macroAsStorageFormat(abstractPage,
                        macros.get(cursor));
                } else if (macros.get(cursor + 1).getName()
                    .equals(ZEN_SECTION_MACRO)
                    && BravelixString.isSet(macros.get(cursor + 1)
                        .getParameter("tab"))) {
                    // next zen-section is part of tab
                    if (macros.get(cursor + 1).getParameter("tab")
                        .equals(tabId)) {
                        // A content-block followed by a section of this tab is kept and the walk
                        // goes on.
                        croppedStorageFormat = croppedStorageFormat
                            + MacroParser.macroAsStorageFormat(abstractPage,
                                macros.get(cursor));
                    } else {
                        // next section is not part of group, so stop here
                        croppedStorageFormat = croppedStorageFormat
                            + MacroParser.macroAsStorageFormat(abstractPage,
                            macros.get(cursor));
                        cursor += 1;
                            break;
                    }
                } else {
                    // A content-block followed by any other macro, including an untabbed section,
                    // is kept, then the walk stops.
                    croppedStorageFormat = croppedStorageFormat
                        + MacroParser.macroAsStorageFormat(abstractPage, 
                        macros.get(cursor));
                    cursor += 1;
                    break;    
                }
                // check the section for a tab and if it matches add it
            } else if (macros.get(cursor).getName().equals(ZEN_SECTION_MACRO)) {
                // A zen-section is kept only when its tab equals tabId; other sections are passed
                // over without stopping.
                if (BravelixString.isSet(macros.get(cursor).getParameter("tab"))
                    && macros.get(cursor).getParameter("tab").equals(tabId)) {
                croppedStorageFormat = croppedStorageFormat
                    + MacroParser.macroAsStorageFormat(abstractPage,
                        macros.get(cursor));
                }
            } else if (macros.get(cursor).getName().equals(CONTENT_BLOCK_MACRO)
                && cursor + 1 == macros.size()){
                // A content-block that is the last macro in the list is kept.
                croppedStorageFormat = croppedStorageFormat
                    + MacroParser.macroAsStorageFormat(abstractPage,
                    macros.get(cursor));
            }
        }
        // Returns an empty string when nothing matched.
        return croppedStorageFormat;
    }

    /**
     * Migrates a set of zen-sections to content-blocks
     * 
     * @param tabbed
     *            True if using tabs
     */
    private static String migrateZenSections(AbstractPage abstractPage,
        String storageFormat, Boolean tabbed) throws Exception {

        // Each call gets its own PageWrapper for composing blocks.
        PageWrapper pageWrapper = PageWrapper.get(abstractPage);
        
        // add zen section chunks to block macro
        String originalStorageFormat = storageFormat;
        // Each pass converts the first remaining zen-section into a content-block until none
        // remain; text without sections comes back unchanged.
        while (true) {
            MacroDefinition zenSection = firstMacroFromStorageFormat(
                abstractPage, originalStorageFormat, ZEN_SECTION_MACRO);
            if (zenSection == null) {
                break;
            }
            // 1. compose the block macro and add the section markup
            MacroDefinition newBlock = composeBlockFromSection(zenSection,
                pageWrapper);
            // set the element name based on section name or section title
            // as the title of the block
            String name = zenSection.getParameter("section-title");
            // The block name is section-title when set, otherwise section-name.
            name = BravelixString.isSet(name) ? name : zenSection
                .getParameter("section-name");
            // The six settings below are copied onto the block by the same keys.
            MacroParser.setParameter(newBlock, CONTENT_BLOCK_NAME_PARAM_KEY,
                name, abstractPage);
            // 2. port over settings parameters : height, css, ...
            MacroParser.setParameter(newBlock, 
                CONTENT_BLOCK_HEIGHT_PARAM_KEY,
                zenSection.getParameter(CONTENT_BLOCK_HEIGHT_PARAM_KEY), 
                abstractPage);
            MacroParser.setParameter(newBlock, 
                CONTENT_BLOCK_CSS_PARAM_KEY,
                zenSection.getParameter(CONTENT_BLOCK_CSS_PARAM_KEY), 
                abstractPage);
            MacroParser.setParameter(newBlock, 
                CONTENT_BLOCK_BACKGROUND_IMAGE_PARAM_KEY, 
                zenSection.getParameter(CONTENT_BLOCK_BACKGROUND_IMAGE_PARAM_KEY),
                abstractPage);
            MacroParser.setParameter(newBlock, 
                CONTENT_BLOCK_MARGIN_PARAM_KEY, 
                zenSection.getParameter(CONTENT_BLOCK_MARGIN_PARAM_KEY),
                abstractPage);
            MacroParser.setParameter(newBlock, 
                CONTENT_BLOCK_PADDING_PARAM_KEY,
                zenSection.getParameter(CONTENT_BLOCK_PADDING_PARAM_KEY),
                abstractPage);
            MacroParser.setParameter(newBlock,
                CONTENT_BLOCK_BACKGROUND_COLOR_PARAM_KEY,
                zenSection.getParameter(CONTENT_BLOCK_BACKGROUND_COLOR_PARAM_KEY),
                abstractPage);  
            // check block/section for multiple tabs
            if (tabbed) {
                // Tab handling receives the section's own tab value, for both the lost-tab check
                // and naming from the first heading.
                updateBlockForTabs(zenSection, newBlock,
                    zenSection.getParameter("tab"), pageWrapper);
            }
            // Replacing the section in the working text is what lets the next pass find the next
            // one.
            originalStorageFormat = MacroParser.replaceMacroInStorageFormat(
                abstractPage, originalStorageFormat, zenSection, newBlock);
        }
        return originalStorageFormat;
    }
    
    /**
     * Returns the distinct tab IDs of the given macros, in order of appearance
     */
    private static List<String> getTabGroups(List<MacroDefinition> zenSections) {
        // Distinct tab ids in order of first appearance; macros without a tab are skipped, while
        // an empty id is not filtered out.
        List<String> tabIDs = new ArrayList<String>();
        for (MacroDefinition zenSection : zenSections) {
            String tabID = zenSection.getParameter("tab");
            if (tabID != null && tabIDs.contains(tabID) == false) {
                tabIDs.add(tabID);
            }
        }
        return tabIDs;
    }
    
	//=======================================================
    // Remove simple macros
    //=======================================================

	/** Remove simple macros from all pages */
	public static void removeMacros(String macroName) 
		throws Exception {
		// Audit mode returns before any page, as removal always saves.
		if (Migrator.isAuditing()) { return; }
		List<String> keys  = Migrator.getWhiteListSpaceKeys(
			"Removing " + macroName + " macros");
		for (String key: keys) {
			// Each space is handled in turn with the same macro name.
			removeMacrosInSpace(macroName, key);
		}
		Migrator.logFinishedMessage("Removing " + macroName + " macros");
	}

	/** Remove macros in space */
	public static void removeMacrosInSpace(String macroName, String key) 
		throws Exception {
		
		Space space = Confluence.getSpace(key);
		List<AbstractPage> allAbstractPages = 
			Confluence.getAllAbstractPages(space);
		for (AbstractPage abstractPage: allAbstractPages) {
			// Master pages keep their macros.
			if (ZenSection.forPageFromCache(abstractPage).isMaster()) {
				continue;
			}
			ZenMacros.removeMacrosInPage(macroName, abstractPage);
		}
	}

	/** Remove macros in page */
	public static void removeMacrosInPage(
		String macroName, AbstractPage abstractPage) 
		throws Exception {
		
		// Pages without the macro are not parsed or saved.
		if (!MacroParser.hasMacro(abstractPage, macroName)) { return; }

		// show that we're replacing
		Logger.info("--- Removing " + macroName + " macros on page: " + 
			abstractPage.getSpaceKey() + " : " + abstractPage.getTitle());

		PageWrapper.get(abstractPage);
		String storageFormat = 
			MacroParser.jiggleMacrosInStorageFormat(abstractPage);

		// Each pass removes the first remaining macro of that name until none are left.
		while (true) {
			MacroDefinition macro = 
				firstMacroFromStorageFormat(
					abstractPage, storageFormat, macroName);
			if (macro == null) { break; }
			// Removing drops the macro from the working text, so the loop always moves forward.
			storageFormat = MacroParser.removeMacroFromStorageFormat(
					abstractPage, storageFormat, macro);
		}

		// save pages
		Confluence.savePageWithoutPermissionCheck(abstractPage, storageFormat,
			"Removed " + macroName + " macros", 
			false, false);
	}
	
	//=======================================================
    // Simple macro migrations
    //=======================================================
	
    private static boolean shouldMigrateMacros(AbstractPage abstractPage) 
    	throws XhtmlException, IOException {
    	
    	// ensure a given page exists
    	if (abstractPage == null) {
    		// A null page is logged and rejected before its title is read below.
    		Logger.warn("Failed to migrate macros on page. Couldn't find " 
    			+ abstractPage);
    		return false;
    	}
    	
    	// we can't handle layout pages here
    	if (abstractPage.getTitle().startsWith(".zen")) {
    		// Pages titled with the .zen prefix are left for the layout migrator.
    		Logger.info("Page is a .zen layout page. Defer migration to layout migrator.");
    		return false;
    	}

    	return true;
    }
    
    /**
     * Rejects pages where Migrator.getZenMasterMacro finds a master macro, then applies the null
     * and .zen title checks.
     */
    private static boolean shouldMigrateZenSections(AbstractPage abstractPage) 
    	throws XhtmlException, IOException {

		// we can't handle pages with ZenMasterMacro here
		if (Migrator.getZenMasterMacro(abstractPage) != null) {
    		Logger.info("Page contains a ZenMasterMacro. "
    			+ "Defer migration to individual master page migration.");
    		return false;
		}
		
    	return shouldMigrateMacros(abstractPage);
	}
	
	/** Migrate oldMacroName to newMacroName in all white listed spaces */
	public static void simpleMigrate(String oldMacroName, String newMacroName) 
		throws Exception {
		
		// Audit mode returns at once, because the page methods always save.
		if (Migrator.isAuditing()) { return; }
		List<String> keys  = Migrator.getWhiteListSpaceKeys("Migrating simple macro: " + 
			oldMacroName + " to " + newMacroName);
		for (String key: keys) {
			simpleMigrateSpace(oldMacroName, newMacroName, key);
		}
		Migrator.logFinishedMessage("Migrating simple macro: " + 
			oldMacroName + " to " + newMacroName);
	}

	/** Migrate oldMacroName to newMacroName in a given space */
	public static void simpleMigrateSpace(
		String oldMacroName, String newMacroName, String key) 
		throws Exception {
		
		Space space = Confluence.getSpace(key);
		List<AbstractPage> allAbstractPages = 
			Confluence.getAllAbstractPages(space);
		for (AbstractPage abstractPage: allAbstractPages) {
			if (ZenSection.forPageFromCache(abstractPage).isMaster()) {
				continue;
			}
			// disappear has special processing
			if (oldMacroName.equals(
				ZenMacros.DISAPPEAR_MACRO)) {
				disappearRevealMigratePage(oldMacroName, newMacroName,
					abstractPage);
				continue;
			}
			// Every other macro name is renamed in place by simpleMigratePage.
			simpleMigratePage(oldMacroName, newMacroName, abstractPage);
		}
	}
	
	/** Migrate all macros to new macros */
	public static void simpleMigrateAll()
		throws Exception {
		
		// Audit mode returns at once.
		if (Migrator.isAuditing()) { return; }
		List<String> keys  = Migrator.getWhiteListSpaceKeys(
			"Migrating all macros");

		// One-based counter for progress messages such as "Migrating macros for space 2/5".
		int count = 1;
		for (String key: keys) {
			Space space = Confluence.getSpace(key);
			// A key with no matching space is skipped but still counts toward the total shown.
			if (space == null) { continue; }
			Logger.newline();
			Migrator.logStartingMessage(
				"Migrating macros for space " 
				+ count + "/" + keys.size() 
				+ " " + space.getName());
			// All macros for the space are handled here, with failures caught per macro and page.
			simpleMigrateSpaceAll(space);
			Migrator.logFinishedMessage(
				"Migrating macros for space " 
				+ count + "/" + keys.size() 
				+ " " + space.getName());
			count++;
		}
		
		Migrator.logFinishedMessage(
			"Migrating all macros");
	}
	
	public static void simpleMigrateSpaceAll(Space space) {
		List<AbstractPage> allAbstractPages = 
			Confluence.getAllAbstractPages(space);
		for (AbstractPage abstractPage: allAbstractPages) {
			// This walk uses forPage where the other space methods use forPageFromCache.
			if (ZenSection.forPage(abstractPage).isMaster()) {
				continue;
			}
			// Every macro in ALL_ZEN_MACROS is tried on each page in list order, and each
			// migration saves on its own, so a page with several macros is saved several times.
			for (String oldMacroName: ZenMacros.ALL_ZEN_MACROS) {
				try {
					// The new name is looked up first; only the disappear and plain rename
					// branches use it.
					String newMacroName = getNewMacroKey(oldMacroName);
					
					// skip macros that are not migrated here
					if (oldMacroName.equals(ACTIVE_BUTTON_MACRO)
						|| oldMacroName.equals(BLOG_LINK_MACRO)
						|| oldMacroName.equals(INCLUDE_MULTI_PAGE_CONTENT_MACRO)
						|| oldMacroName.equals(RSS_FEED_LINK_MACRO)
						|| oldMacroName.equals(REDIRECT_MACRO)
						|| oldMacroName.equals(REVEAL_MACRO)
						|| oldMacroName.equals(RESTRICT_SECTION_MACRO)
						|| oldMacroName.equals(TOGGLE_LABEL_MACRO)) {
						continue;
					}
					else if (oldMacroName.equals(FACEBOOK_LIKE_MACRO)
						|| oldMacroName.equals(GALLERY_SCROLLER_MACRO)
						|| oldMacroName.equals(ROTATE_IMAGES_MACRO)
						|| oldMacroName.equals(TWITTER_FEED_MACRO)
						|| oldMacroName.equals(WISTIA_MACRO)) {
						continue;
					}
					// ignore pages that have nothing to migrate
					else if (!MacroParser.hasMacro(abstractPage, oldMacroName)) { 
							continue; 
					}
					
					// special cases
					else if (oldMacroName.equals(
						ZenMacros.DISAPPEAR_MACRO)) {
						disappearRevealMigratePage(oldMacroName, newMacroName,
							abstractPage);
						continue;
					}
					
					// these macros are removed from the page
					else if (oldMacroName.equals(COMMENT_MACRO)
						|| oldMacroName.equals(HIDE_PAGE_TITLE_MACRO)
						|| oldMacroName.equals(SEO_META_DESCRIPTION_MACRO)
						|| oldMacroName.equals(SEO_TITLE_MACRO)
						|| oldMacroName.equals(WIDE_SCREEN_MACRO)
						|| oldMacroName.equals(ZEN_MASTER_MACRO)) {
						removeMacrosInPage(oldMacroName, abstractPage);
						continue;
					} 
					
					// special cases
					else if (oldMacroName.equals(BODY_CLASS_MACRO)) {
						migrateBodyClassMacrosInPage(abstractPage);
						continue;
					} else if (oldMacroName.equals(CLICK_ELEMENT_MACRO)) {
						migrateClickElementMacrosInPage(abstractPage);
						continue;
					} else if (oldMacroName.equals(INCLUDE_SECTION_MACRO)) {
						migrateIncludeSectionMacrosInPage(abstractPage);
						continue;
					} else if (oldMacroName.equals(SIMPLE_SPACE_LIST_MACRO)) {
						migrateSimpleSpaceListMacrosInPage(abstractPage);
						continue;
					} else if(oldMacroName.equals(ZEN_SECTION_MACRO)) {
						migrateZenSectionsInPage(abstractPage);
						continue;
					}
					
					// do the migration
					else {
						// Everything else gets a plain rename using the looked-up name.
						simpleMigratePage(oldMacroName, newMacroName, abstractPage);
					}
					
				} catch (Throwable ex) {
					// log errors and continue
					Migrator.logMessage("Failed to migrate macro " + oldMacroName 
						+ " on page " + abstractPage + ". Error: " + ex.getMessage());
					Logger.audit(abstractPage, "Failed to migrate macro " + oldMacroName, 
						Logger.getAuditFile());
					ex.printStackTrace();
				}
			}
		}
		Migrator.logFinishedMessage(
			"Migrating macros for " 
			+ space.getName());
	}
	
	/** Migrate disappear macros, titled by their matching reveal macro, to newMacroName in a given page */
	public static void disappearRevealMigratePage(
		String oldMacroName, String newMacroName, AbstractPage abstractPage) 
		throws Exception {
		
		// ensure this page has macros to migrate
		String storageFormat = Migrator.getBodyAsString(abstractPage);
		// Reads the saved body directly, not the jiggled form used by the parsed rewrites, and
		// returns without saving when the macro is absent.
		if (!MacroParser.hasMacroInStorageFormat(abstractPage, storageFormat, 
			oldMacroName)) { return; }

		// show that we're replacing
		Logger.info("--- Migrating " + oldMacroName + " to " + newMacroName + 
			" on " + abstractPage.getSpaceKey() + " : " + abstractPage);	
		
		// Splitting on the disappear name attribute leaves text before the first match in element
		// 0, so each later element starts inside one disappear macro.
		String[] disappearList = 
				storageFormat.split("\\sac:name=\"disappear\"");
		// Starts at 1 because element 0 holds no disappear macro.
		for (int i=1; i < disappearList.length; ++i) {
			String disappearId = null;
			// Takes the first id parameter after this macro's name, searching up to the next
			// disappear macro.
			Pattern pattern = Pattern.compile("<ac:parameter\\sac:name=\"id\">(.*?)</ac:parameter>", Pattern.DOTALL);
			Matcher matcher = pattern.matcher(disappearList[i]);
			if (matcher.find()) {
				disappearId = matcher.group(1);
			}
			String revealValue = null;
			// Finds the reveal macro with the same id whose output-type parameter follows the id
			// directly; group 4 is its rich-text body.
			pattern = Pattern.compile("\\sac:name=\"reveal\"(.*?)><ac:parameter\\sac:name=\"id\">"+ 
				disappearId+"</ac:parameter><ac:parameter\\sac:name=\"atlassian-macro-output-type\">(INLINE|BLOCK)"
				+ "</ac:parameter>(.*?)<ac:rich-text-body>(.*?)</ac:rich-text-body>", Pattern.DOTALL);
			matcher = pattern.matcher(storageFormat);
			if (matcher.find()) {
				revealValue = matcher.group(4);
			}
			if (revealValue != null) {
				// Strips tags so the title is plain text, for example a body with "Show" and a
				// bold "more" becomes "Show more".
				revealValue = revealValue.replaceAll("\\<[^>]*>","");
				// the title is used as literal replacement text
				revealValue = Matcher.quoteReplacement(revealValue);
				// rename macro with macro id and set its title
				storageFormat = storageFormat.replaceAll(
					"<ac:macro\\sac:macro-id=\"([a-z0-9-]+)\"\\sac:name=\"" + 
					oldMacroName + "\"(.*?)><ac:parameter\\sac:name=\"id\">" + 
					disappearId + "</ac:parameter>", 
					"<ac:macro ac:macro-id=\"$1\" ac:name=\"" + newMacroName + 
					"\"><ac:parameter ac:name=\"title\">" + revealValue + "</ac:parameter>");
				// rename structured macro with macro id and set its title
				storageFormat = storageFormat.replaceAll(
					"<ac:structured-macro\\sac:macro-id=\"([a-z0-9-]+)\"\\sac:name=\"" + 
					oldMacroName + "\"(.*?)><ac:parameter\\sac:name=\"id\">" + 
					disappearId + "</ac:parameter>", 
					"<ac:structured-macro ac:macro-id=\"$1\" ac:name=\"" + newMacroName + 
					"\"><ac:parameter ac:name=\"title\">" + revealValue + "</ac:parameter>");
				// rename macro without macro id and set its title
				storageFormat = storageFormat.replaceAll(
					"<ac:macro\\sac:name=\"" + oldMacroName + "\"(.*?)><ac:parameter\\sac:name=\"id\">" + 
					disappearId + "</ac:parameter>", 
					"<ac:macro ac:name=\"" + newMacroName + "\"><ac:parameter ac:name=\"title\">" + revealValue + 
					"</ac:parameter>");
				// rename structured macro without macro id and set its title
				storageFormat = storageFormat.replaceAll(
					"<ac:structured-macro\\sac:name=\"" + oldMacroName + "\"><ac:parameter\\sac:name=\"id\"(.*?)>" 
					+ disappearId + "</ac:parameter>", 
					"<ac:structured-macro ac:name=\"" + newMacroName + 
					"\"><ac:parameter ac:name=\"title\">" + revealValue + "</ac:parameter>");
				// delete reveal macro
				storageFormat = storageFormat.replaceAll(
					"<ac:macro\\sac:macro-id=\"([a-z0-9-]+)\"\\sac:name=\"" + 
					REVEAL_MACRO + "\"(.*?)><ac:parameter\\sac:name=\"id\">" + 
					disappearId + 
					"</ac:parameter><ac:parameter\\sac:name=\"atlassian-macro-output-type\">(INLINE|BLOCK)"
					+ "</ac:parameter>"
					+ "<ac:rich-text-body>(.*?)</ac:rich-text-body></ac:macro>",
					"");
				// delete reveal structured macro
				storageFormat = storageFormat.replaceAll(
					"<ac:structured-macro\\sac:macro-id=\"([a-z0-9-]+)\"\\sac:name=\"" + 
					REVEAL_MACRO + "\"(.*?)><ac:parameter\\sac:name=\"id\">" + 
					disappearId + 
					"</ac:parameter><ac:parameter\\sac:name=\"atlassian-macro-output-type\">(INLINE|BLOCK)"
					+ "</ac:parameter>"
					+ "<ac:rich-text-body>(.*?)</ac:rich-text-body></ac:structured-macro>",
					"");	
				// delete reveal macro without macro id
				storageFormat = storageFormat.replaceAll(
					"<ac:macro\\sac:name=\"" + REVEAL_MACRO + "\"(.*?)><ac:parameter\\sac:name=\"id\">" + 
					disappearId + 
					"</ac:parameter><ac:parameter\\sac:name=\"atlassian-macro-output-type\">(INLINE|BLOCK)"
					+ "</ac:parameter>"
					+ "<ac:rich-text-body>(.*?)</ac:rich-text-body></ac:macro>",
					"");
				// delete reveal structured macro without macro id
				storageFormat = storageFormat.replaceAll(
					"<ac:structured-macro\\sac:name=\"" + REVEAL_MACRO + "\"(.*?)><ac:parameter\\sac:name=\"id\">" + 
					disappearId + 
					"</ac:parameter><ac:parameter\\sac:name=\"atlassian-macro-output-type\">(INLINE|BLOCK)"
					+ "</ac:parameter>"
					+ "<ac:rich-text-body>(.*?)</ac:rich-text-body></ac:structured-macro>",
					"");
			}
		}
			
		// Saved once after all pairs are handled, even when no reveal matched.
		Confluence.savePageWithoutPermissionCheck(abstractPage, storageFormat,
			"Migrated macro " + oldMacroName + " to " + newMacroName, 
			false, false);
	}
	
	/** Migrate oldMacroName to newMacroName in a given page */
	public static void simpleMigratePage(
		String oldMacroName, String newMacroName, AbstractPage abstractPage) 
		throws Exception {
		
		// ensure this page has macros to migrate
		String storageFormat = Migrator.getBodyAsString(abstractPage);
		// Reads the saved body and returns without saving when the macro is absent.
		if (!MacroParser.hasMacroInStorageFormat(abstractPage, storageFormat, 
			oldMacroName)) { return; }

		// show that we're replacing
		Logger.info("--- Migrating " + oldMacroName + " to " + newMacroName + 
			" on " + abstractPage.getSpaceKey() + " : " + abstractPage);
		
		// migrate
		storageFormat = storageFormat.replaceAll(
			"(?s)ac:macro\\sac:macro-id=\"([a-z0-9-]+)\"\\sac:name=\"" + 
			oldMacroName + "\"", "ac:macro ac:macro-id=\"$1\" ac:name=\"" + 
			newMacroName + "\"");
		// The structured-macro form is renamed the same way.
		storageFormat = storageFormat.replaceAll(
			"(?s)ac:structured-macro\\sac:macro-id=\"([a-z0-9-]+)\"\\sac:name=\"" + 
			oldMacroName + "\"", "ac:structured-macro ac:macro-id=\"$1\" ac:name=\"" + 
			newMacroName + "\"");
		// Tags without a macro-id are matched when ac:name comes right after the tag name, for
		// example a structured macro named "wrap" gets the new name.
		storageFormat = storageFormat.replaceAll(
			"(?s)ac:macro\\sac:name=\"" + oldMacroName + "\"", 
			"ac:macro ac:name=\"" + newMacroName + "\"");
		storageFormat = storageFormat.replaceAll(
			"(?s)ac:structured-macro\\sac:name=\"" + oldMacroName + "\"", 
			"ac:structured-macro ac:name=\"" + newMacroName + "\"");
		
		// Saved once after all four passes.
		Confluence.savePageWithoutPermissionCheck(abstractPage, storageFormat,
			"Migrated macro " + oldMacroName + " to " + newMacroName, 
			false, false);
	}
	
	/** Update a block for tabs */
	public static void updateBlockForTabs(
		MacroDefinition zenSection, MacroDefinition newBlock, 
		String sectionTabID, PageWrapper pageWrapper) 
		throws Exception {
		
		// are we a tab section that has lost all or part of our tab data?
		String tab = MacroParser.getStringParameter(zenSection, "tab");
		// A tab id was supplied but the section reads no tab, so the block is marked not-tabbed.
		if (BravelixString.isSet(sectionTabID) 
			&& !BravelixString.isSet(tab)) {
			// translate original tab to block property
			MacroParser.setBooleanParameter(newBlock, 
				"not-tabbed", true, pageWrapper.getConfluencePage());
		}
		
		// use the first header in the body as the name of the tab
		if (BravelixString.isSet(sectionTabID) 
			&& !BravelixString.isSet(
					MacroParser.getStringParameter(newBlock, NAME_PARAM))) {
			
			// look for header
			Pattern pattern = Pattern.compile("<h1>(.+?)</h1>", 
				Pattern.MULTILINE);
			// When the block has no name, the first single-line h1 in its body becomes the name,
			// for example "Overview".
			Matcher matcher = pattern.matcher(newBlock.getBodyText()); 
			if(matcher.find()) {
				MacroParser.setParameter(newBlock, NAME_PARAM, 
					matcher.group(1), pageWrapper.getConfluencePage());
			}
		}
		
		// Supplied and own tab ids that differ, ignoring case, get an audit note for manual
		// adjustment.
		if (BravelixString.isSet(sectionTabID) 
				&& BravelixString.isSet(tab) 
				&& !sectionTabID.equalsIgnoreCase(tab)) {
			// log an error if multiple tabs were combined into one
			Logger.audit(pageWrapper.getConfluencePage(), 
				"Multiple tabbed sections were combined into one "
				+ "and will need adjustment", Logger.getAuditFile());
		}
	}
	
	//=======================================================
    // Column and layer methods
    //=======================================================
	
	private static String wrapContentInLayer(AbstractPage abstractPage, 
		PageWrapper pageWrapper, String storageFormat, Boolean makeColumn) 
		throws Exception{

		// With makeColumn the content is first wrapped in one column so the layer holds a proper
		// column.
		if (makeColumn) {
			// make a column
			MacroDefinition newColumn = 
				pageWrapper.composeColumnMacro(storageFormat);
			storageFormat = MacroParser.macroAsStorageFormat(abstractPage, 
				newColumn);
		}
		
		// make a layer
		MacroDefinition newLayer = pageWrapper.composeLayerMacro(storageFormat);
		// Returns the layer as storage text to append to the page.
		return MacroParser.macroAsStorageFormat(abstractPage, 
				newLayer);
	}
	
	private static String wrapContentInColumn(AbstractPage abstractPage, 
		PageWrapper pageWrapper, String storageFormat, String width, boolean hasTabbedBlocks) 
		throws Exception{
		
		// make a column
		MacroDefinition newColumn = 
			pageWrapper.composeColumnMacro(storageFormat);
		// Only percent widths are set, for example "50%"; "120px" gets an audit note and an empty
		// or other value is left off silently.
		if (width.endsWith("%")) {
			MacroParser.setParameter(newColumn, 
				CONTENT_COLUMN_WIDTH_PARAM_KEY, width, abstractPage);
		} else {
			// px values are not migrated
			if (width.endsWith("px")) {
				Logger.audit(pageWrapper.getConfluencePage(), 
					"Pixel widths for sections cannot be migrated. "
					+ "Values must be percentages.",
					Logger.getAuditFile());
			}
		}
		// Columns holding a cropped tab group are flagged so the layout treats the blocks as tabs.
		if (hasTabbedBlocks) {
			MacroParser.setBooleanParameter(newColumn, "tabbed-blocks", true, pageWrapper.getConfluencePage());
		}
		return MacroParser.macroAsStorageFormat(abstractPage, 
			newColumn);
	}

	/**
	 * Check for columns based on the float and width paramter
	 */
	private static Boolean checkForColumns(AbstractPage abstractPage,
		MacroDefinition zenSection) {
			// A section counts as a column only when both float and width are present and width is
			// not blank; the float direction is not examined, so left and right both count.
			if (MacroParser.hasParameter(zenSection, "float")
				&& MacroParser.hasParameter(zenSection, "width")) {
				// column
				if (BravelixString.isSet(MacroParser.getStringParameter(
					zenSection, "width"))) {
					// record to add to review file
					Logger.audit(abstractPage, "Review Layout: "
						+ "This page contains floating sections that have been "
						+ "migrated to two columns", Logger.getReviewFile());
					// Each true result writes a review note, so a page with several floating
					// sections gets several.
					return true;
				}
				return false;
				}
		return false;

	}
	
	/**
	 * Reviews the layout to see if there are more than 2 columns. Then record
	 * to the audit file. Including the number of columns.
	 */
	public static void checkForColumnsNumber(AbstractPage abstractPage)
	    throws Exception {
	    // Reads the page and audits only; nothing is saved here.
	    String storageFormat = MacroParser
	        .jiggleMacrosInStorageFormat(abstractPage);
	    List<MacroDefinition> allZenSectionMacros = MacroParser
	        .extractMacrosFromStorageFormat(abstractPage, storageFormat,
	        ZEN_SECTION_MACRO);
	    ListIterator<MacroDefinition> allZenSectionMacrosIterator = allZenSectionMacros
	        .listIterator();
	    // Inner scanning shares this iterator, so sections consumed while summing widths are not
	    // used as new starting points.
	    while (allZenSectionMacrosIterator.hasNext()) {
			MacroDefinition zenSection = allZenSectionMacrosIterator.next();
			// check conditions to start process a column
			if (MacroParser.hasParameter(zenSection, "width")
				&& !MacroParser
				.getStringParameter(zenSection, "width").equals("100%")
				&& MacroParser.getStringParameter(zenSection, "width")
				.endsWith("%")) {
				// extract the width % integer
				Integer percentInt = BravelixNumber.parseInteger(MacroParser
					.getStringParameter(zenSection, "width"));
				// check more sections in a group
				String tabId = (MacroParser.hasParameter(zenSection, "tab")) ? MacroParser
					.getStringParameter(zenSection, "tab") : "";
				// Widths are summed from a starting section whose percent width is not 100%, for
				// example 30% three times gives 30, 60 and 90 and three columns if each parses to
				// 30.
				Integer accumulatedWidthPercent = percentInt;
				Integer numOfColumns = 1;
				while (allZenSectionMacrosIterator.hasNext()) {
					MacroDefinition nextZenSection = allZenSectionMacrosIterator
						.next();
					// tab group re-calculate
					if (MacroParser.hasParameter(nextZenSection, "tab")) {
						// Sections of the same tab group as the last counted one are skipped; a
						// new tab id is adopted and then counted.
						String nextTabId = MacroParser.getStringParameter(
							nextZenSection, "tab");
						if (!tabId.equals(nextTabId)) {
							tabId = nextTabId;
						} else {
							// zen section is the same tab group
							continue;
						}
					}
					// no width so can't calculate
					if (!MacroParser.hasParameter(nextZenSection, "width")) {
						// A section without width is skipped; a width that is not a percentage
						// ends the scan.
						continue;
					} else if (!MacroParser.getStringParameter(nextZenSection,
						"width").endsWith("%")) {
						// stop the loop if bad % is found
							break;
					}
					// increment the width and then check to see if the number
						// of columns need
					// to be incremented as well
					Integer nextPercentInt = BravelixNumber
						.parseInteger(MacroParser.getStringParameter(
						nextZenSection, "width"));
						// Once the sum passes 100 the row is full, for example 40% then 70% gives
						// 110 and stays at one column.
						accumulatedWidthPercent += nextPercentInt;
					// has width occurred increment columns
					if (accumulatedWidthPercent > 100) {
						break;
					} else {
						numOfColumns++;
					}
				}
				// Three or more columns writes one audit note and stops checking the page.
				if (numOfColumns > 2) {
					Logger.audit(abstractPage, "Review Layout: " + numOfColumns
						+ " or more columns", Logger.getAuditFile());
					// break the loop we've found 3 columns and no need to look
					// further at the page
					break;
				}
			}
		}
	}
	
	/**
     * Re orders the layout so that right floated sections after left float
     * sections are combined with other elements. Based on closest left float 
     * section starting from the right edge of the page
     */
    private static String reOrderMacrosInStorageFormat(AbstractPage abstractPage)
        throws Exception {
        // Builds a reordered copy of the page: zen-sections first in adjusted order, then
        // everything else.
        String originalStorageFormat = MacroParser.jiggleMacrosInStorageFormat(abstractPage);
        String reOrderedStorageFormat = "";
        // sort the entire page for zen-sections, reorder within a layer
        List<MacroDefinition> zenSectionsList = MacroParser
            .extractMacrosFromStorageFormat(abstractPage, originalStorageFormat,
            ZEN_SECTION_MACRO);
        ListIterator<MacroDefinition> zenSectionsListIterator = zenSectionsList
            .listIterator();
        MacroDefinition currentZenSection = null;
        MacroDefinition previousZenSection = null;
        String tempZenSection = null;
        String croppedTabbedGroup = null;
		// Tab ids already cropped; a later section of the same group is skipped, and
		// previousZenSection is not updated for it.
		List<String> processedTabList = new ArrayList<String>();
		String tabId;

        while (zenSectionsListIterator.hasNext()) {
            currentZenSection = zenSectionsListIterator.next();
			// crop the tab group out of the zen sections for easy manipulation
			// and re-organizing
			if (BravelixString.isSet(MacroParser.getStringParameter(
				currentZenSection, "tab"))) {
				// Only the first section of each tab id is emitted, as the whole cropped group in
				// its place.
				if (processedTabList.contains(MacroParser.getStringParameter(
					currentZenSection, "tab"))) {
					// skip for duplicate tab IDs
					continue;
				} else {
					// add tabId to the processed list and crop the tab group
					tabId = MacroParser.getStringParameter(
						currentZenSection, "tab");
					processedTabList.add(tabId);
					croppedTabbedGroup = cropTabbedGroup(abstractPage,
						originalStorageFormat, zenSectionsList, tabId);
					}
				} else {
					// no tab so set to null
				croppedTabbedGroup = null;
			}
            if (BravelixString.isSet(MacroParser.getStringParameter(
                currentZenSection, "float"))) {
                // A right-floated section with no section before it is held back, so a following
                // left section comes first: right R then left L becomes L then R.
                if (MacroParser.getStringParameter(currentZenSection, "float")
                    .equals("right")) {
                    // check for width on previous
                    if (previousZenSection != null) {
                        // When the previous section has no width, the right float is held back.
                        if (!BravelixString.isSet(MacroParser.getStringParameter(
                            previousZenSection, "width"))) {
                            // hold off to append later
                            tempZenSection = ((tempZenSection != null) ? tempZenSection : "")
                                + ((croppedTabbedGroup != null) ? croppedTabbedGroup
                                : MacroParser.macroAsStorageFormat(
                                abstractPage, currentZenSection));
                        } else {
                            // 2 columns add to temp section
                            if (BravelixString.isSet(MacroParser
                                .getStringParameter(previousZenSection, "float"))) {
                                if (MacroParser.getStringParameter(
                                    previousZenSection, "float").equals("right")) {
                                    // A previous right float with width means this right float is
                                    // held too.
                                    tempZenSection = ((tempZenSection != null) ? tempZenSection : "")
                                        + ((croppedTabbedGroup != null) ? croppedTabbedGroup
                                        : MacroParser.macroAsStorageFormat(
                                        abstractPage, currentZenSection));
                                } else {
                                    // previous two column zen-section needs to
                                    // be appended to reformatted storage when
                                    // the first right float is found
                                    reOrderedStorageFormat += (croppedTabbedGroup != null) ? croppedTabbedGroup
                                        : MacroParser.macroAsStorageFormat(
                                        abstractPage, currentZenSection);
                                }
                            } else {
                                // A previous section with width but no float lets this right float
                                // be added directly.
                                reOrderedStorageFormat += (croppedTabbedGroup != null) ? croppedTabbedGroup
                                    : MacroParser.macroAsStorageFormat(
                                    abstractPage, currentZenSection);
                            }
                        }
                    } else {
                        // hold off to append later
                        tempZenSection = (croppedTabbedGroup != null) ? croppedTabbedGroup
                            : MacroParser.macroAsStorageFormat(abstractPage,
                            currentZenSection);
                    }
                } else {
                    // left align
                    if (tempZenSection != null) {
                        // one column add to re-ordered storage then append
                        // temp section
                        reOrderedStorageFormat += (croppedTabbedGroup != null) ? croppedTabbedGroup
                            : MacroParser.macroAsStorageFormat(abstractPage,
                            currentZenSection);
                        // A left float is written first, then any held right floats after it.
                        reOrderedStorageFormat += tempZenSection;
                        tempZenSection = null;
                    } else {
                        reOrderedStorageFormat += (croppedTabbedGroup != null) ? croppedTabbedGroup
                            : MacroParser.macroAsStorageFormat(abstractPage,
                            currentZenSection);
                    }
                }
            } else {
                // ensure temp section is appended
                if (tempZenSection != null) {
                    // An unfloated section flushes any held right floats first, keeping them
                    // before it.
                    reOrderedStorageFormat += tempZenSection;
                    tempZenSection = null;
                }
                reOrderedStorageFormat += (croppedTabbedGroup != null) ? croppedTabbedGroup
                    : MacroParser.macroAsStorageFormat(abstractPage,
                    currentZenSection);
            }
            // The comparison for the next section uses this one.
            previousZenSection = currentZenSection;
        }
        // append any held section, then the rest of the page (its zen-master macros too)
        if (tempZenSection != null) {
            reOrderedStorageFormat += tempZenSection;
        }
        String restOfPage = originalStorageFormat;
        // Only zen-sections are removed from the rest of the page, so content between sections
        // ends up after all of them.
        for (MacroDefinition zenSection : zenSectionsList) {
            restOfPage = MacroParser.removeMacroFromStorageFormat(abstractPage,
                restOfPage, zenSection);
        }
        reOrderedStorageFormat += restOfPage;
        // Falls back to the original text when nothing was built.
        return (BravelixString.isSet(reOrderedStorageFormat)) ? reOrderedStorageFormat
            : originalStorageFormat;
    }
    
    /**
	 * Zen sections require a unique section Id, this method will check to make
	 * sure there are no duplicate section IDs.
	 */
    private static void checkForDuplicateSectionIds(AbstractPage abstractPage)
        throws Exception {
        // Set only when an id is rewritten, so unchanged pages are not saved.
        Boolean pageChanged = false;
        String originalStorageFormat = MacroParser
            .jiggleMacrosInStorageFormat(abstractPage);
		// Matches any numeric id parameter, whatever macro it belongs to.
		Matcher matcher = Pattern.compile(
			"(?:<ac:parameter\\sac:name=\"id\">([0-9]+)</ac:parameter>)",
			Pattern.DOTALL).matcher(originalStorageFormat);
        List<String> processedIdList = new ArrayList<String>();
        // The matcher keeps scanning the text as it was when created, while edits go to the
        // working copy.
        while (matcher.find()) {
            if (processedIdList.contains(matcher.group(1))) {
                // duplicate found and needs to be changed
                String newId = Zen.safeId();
                while (processedIdList.contains(newId)) {
                    newId = Zen.safeId();
                }
				// replaceFirst rewrites the earliest remaining occurrence in the working copy: for
				// ids 5, 5 the first becomes the new id and the second keeps 5, so values end up
				// distinct.
				originalStorageFormat = originalStorageFormat
					.replaceFirst(
						"(?s)<ac:parameter\\sac:name=\"id\">"
							+ matcher.group(1) + "</ac:parameter>",
						"<ac:parameter ac:name=\"id\">" + newId + "</ac:parameter>");
                processedIdList.add(newId);
                pageChanged = true;
            } else {
                // add ID
                processedIdList.add(matcher.group(1));
            }
        }
        // Saved only when something changed and not in audit mode.
        if (pageChanged && !Migrator.isAuditing()) {
        	Confluence.savePageWithoutPermissionCheck(abstractPage,
	            originalStorageFormat, "Fixed duplicate zen section IDs.", false, false);
        }
        
    }
}
