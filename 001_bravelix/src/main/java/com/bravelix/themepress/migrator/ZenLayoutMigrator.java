/*
 * Converts the Zen layout structure of one Confluence space into Theme Press layout pages and
 * macros. The constructor resolves the space once. migrateZenLayouts turns the space's master,
 * blog master, header, footer, menu and admin notice pages into architect pages in the default
 * Theme Press space and records their titles in the theme settings. migratePagesOverridingMasters
 * walks each non-master page that carries a zen-master macro and links it to a micro layout page.
 * All conversion works on storage-format XHTML: zen-section macros are read, sorted by their
 * column parameter, rebuilt as block macros inside column macros inside a layer macro, and
 * rendered back to storage format. When Migrator reports auditing, pages are logged for review but
 * none are created or saved.
 */
package com.bravelix.themepress.migrator;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.MacroParser;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.migrator.util.Logger;
import com.bravelix.themepress.model.PageWrapper;
import com.bravelix.themepress.model.SpaceWrapper;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.util.ThemePress;
import com.opensymphony.util.TextUtils;
import com.zenfoundation.core.Zen;
import com.zenfoundation.model.ZenPageSettings;
import com.zenfoundation.model.ZenSection;
import com.zenfoundation.model.ZenSpace;
import com.zenfoundation.theme.settings.BrandPlugin;
import com.zenfoundation.theme.settings.ZenThemeSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * One instance serves one space; the four width fields are mutable state shared between methods,
 * rewritten by each initializePageLayoutWidths call and read by later column and content-layout
 * builders, so an instance is not meant to convert two pages at once.
 */
public class ZenLayoutMigrator {
	/**
	 * Status values stored under the space key in the maps returned by the two public migrate
	 * methods.
	 */
	private static final String COMPLETE = "Complete";
	private static final String FAILED = "Failed";

	/**
	 * The three percent fields hold strings formatted by initializePageLayoutWidths such as
	 * "20.8%", and canvasWidth holds a pixel string such as "960px"; they stay null until that
	 * method has run.
	 */
	protected String leftColumnPercent;
	protected String rightColumnPercent;
	protected String mainColumnPercent;
	protected String canvasWidth;

	/**
	 * Every log message and every status-map key in this class reads this space, so it must
	 * resolve for the migrate methods to work.
	 */
	protected Space migratingSpace;

	public ZenLayoutMigrator(String migratingSpaceKey) {
		super();
		Space migratingSpace = Confluence.getSpace(migratingSpaceKey);
		this.migratingSpace = migratingSpace;
	}

	/**
	 * Convert all the elements in the Zen Master Page to Theme Press elements.
	 */
	private Page convertMasterPageLayoutToThemePress(Page zenMasterPage) throws Exception {
		// The architect root page is the rendering context for the layer and content-layout macros
		// built below.
		Page rootPage = SpaceWrapper.getThemePressDefaultSpaceWrapper().getOrCreateArchitectPageRoot();

		// Builds a layer of left, main and right columns from the master's sections; in this path
		// only main sections positioned top or bottom survive.
		String xhtmlLayerContent = convertZenMasterPage(zenMasterPage, rootPage);

		MacroDefinition contentLayoutMacro = generateContentLayoutMacro(zenMasterPage, rootPage);

		String title = Migrator.generateArchitectPageTitle(zenMasterPage);
		StringBuilder layoutPageContent = new StringBuilder(xhtmlLayerContent);
		// The layer comes first and the content-layout macro is appended after it, so the saved
		// layout page holds the section columns followed by the page-content placeholder settings.
		layoutPageContent.append(MacroParser.macroAsStorageFormat(rootPage, contentLayoutMacro));
		// In audit mode no page is written and null is returned; the audit entry then points at
		// the original Zen master so the reviewer can still find it.
		Page newLayout =
		    Migrator.isAuditing()
		        ? null
		        : SpaceWrapper.getThemePressDefaultSpaceWrapper().getOrCreateArchitectPageWithStorageFormat(title, layoutPageContent.toString());
		Logger.audit(newLayout == null ? zenMasterPage : newLayout, "Check layout format", Logger.getAuditFile());
		return newLayout;
	}

	@SuppressWarnings("unused")
	private Page convertZenBannerToThemePress(Page zenBannerPage) throws Exception {

		// The admin notice body is copied as-is, without turning zen-sections into Theme Press
		// macros.
		String zenBannerContent = Migrator.getBodyAsString(zenBannerPage);

		String title = Migrator.generateArchitectPageTitle(zenBannerPage);
		// getOrCreate means a rerun returns the banner page that already exists under the
		// generated title instead of making a second one.
		Page newBanner =
		    Migrator.isAuditing()
		        ? null
		        : SpaceWrapper.getThemePressDefaultSpaceWrapper().getOrCreateArchitectPageWithStorageFormat(title, zenBannerContent);
		return newBanner;
	}

	/**
	 * Convert all the elements in the Zen Header Page to Theme Press elements.
	 */
	private Page convertZenHeaderOrFooterToThemePress(Page zenHeaderOrFooter) throws Exception {
		// Each zen-section becomes its own column, and all the columns are gathered into one
		// layer, so a header with three sections yields one layer with three side-by-side columns.
		PageWrapper pageWrapper = PageWrapper.get(zenHeaderOrFooter);
		String storageFormat = Migrator.getBodyAsString(zenHeaderOrFooter);
		// Wraps content that has no zen-section in one, so bodies without sections still produce
		// at least one column.
		storageFormat = Migrator.ensureZenSectionInStorageFormat(storageFormat, zenHeaderOrFooter);
		List<MacroDefinition> zenSections =
		    MacroParser.extractMacrosFromStorageFormat(zenHeaderOrFooter, storageFormat, "zen-section");
		StringBuilder columnCollector = new StringBuilder();
		for (MacroDefinition zenSection : zenSections) {
			MacroDefinition newColumn = generateColumnFromSection(zenSection, pageWrapper);
			String positionParam = MacroParser.getStringParameter(zenSection, "position");
			// The position is copied only when non-empty, so sections without a position leave the
			// column without that parameter.
			if (TextUtils.stringSet(positionParam)) {
				MacroParser.setParameter(newColumn, "position", positionParam, pageWrapper
				    .getConfluencePage());
			}
			// The Zen page is passed both as the source and as the context page for the layout
			// macro.
			Migrator.migrateZenSectionParametersToLayoutMacro(zenSection, newColumn, zenHeaderOrFooter, zenHeaderOrFooter);
			columnCollector.append(MacroParser.macroAsStorageFormat(zenHeaderOrFooter, newColumn));
		}
		// Column order in the layer follows the order of the sections in the page body.
		MacroDefinition newLayer = pageWrapper.composeLayerMacro(columnCollector.toString());
		String title = Migrator.generateArchitectPageTitle(zenHeaderOrFooter);
		Page newHeaderOrFooter =
		    Migrator.isAuditing()
		        ? null
		        : SpaceWrapper.getThemePressDefaultSpaceWrapper().getOrCreateArchitectPageWithStorageFormat(title,
		            MacroParser.macroAsStorageFormat(zenHeaderOrFooter, newLayer));
		// The audit label depends on the lowercase text "header" in the title; ".zen.header"
		// yields "Check header format" and ".zen.footer" yields "Check footer format".
		boolean isHeader = zenHeaderOrFooter.getTitle().contains("header");
		Logger.audit(newHeaderOrFooter == null ? zenHeaderOrFooter : newHeaderOrFooter, "Check "
		    + (isHeader ? "header" : "footer") + " format", Logger.getAuditFile());
		return newHeaderOrFooter;
	}

	/**
	 * Convert all the elements in the Zen Master Page to Theme Press layout elements.
	 */
	private String convertZenMasterPage(AbstractPage abstractPage, Page contextPage) throws Exception {
	    // Sorts sections into three lists and hands them to
	    // generateStorageFormatFromSortedSections, which turns each list into a column.
	    String storageFormat = Migrator.getBodyAsString(abstractPage);
		List<MacroDefinition> zenSections = ZenMacros.extractZenSections(abstractPage, storageFormat);
		List<MacroDefinition> zenMainContentSections = new ArrayList<MacroDefinition>();
		List<MacroDefinition> zenLeftColumnSections = new ArrayList<MacroDefinition>();
		List<MacroDefinition> zenRightColumnSections = new ArrayList<MacroDefinition>();
        for (MacroDefinition zenSection : zenSections) {
			String columnParam = MacroParser.getStringParameter(zenSection, "column");
			// A section with no column parameter is kept only when positioned top or bottom; for
			// example position="top" goes to the main list, while a section with no position at
			// all is dropped.
			if (!BravelixString.isSet(columnParam)) {
				// only top and bottom positioned sections are kept for the main column
				String positionParam = MacroParser.getStringParameter(zenSection, "position");
				// The position comparison ignores case, so "TOP" and "Bottom" both match.
				if (TextUtils.stringSet(positionParam)	&& (positionParam.equalsIgnoreCase("top") || positionParam.equalsIgnoreCase("bottom"))) {
					zenMainContentSections.add(zenSection);
				}
			} else if (columnParam.equals("left")) {
				zenLeftColumnSections.add(zenSection);
			} else if (columnParam.equals("right")) {
				zenRightColumnSections.add(zenSection);
			}
		}
		return generateStorageFormatFromSortedSections(abstractPage, contextPage, zenLeftColumnSections,
		    zenMainContentSections, zenRightColumnSections);
	}

	/**
	 * Build a clean Theme Press layout with a single empty full-width column. This would be used for micro masters that are their own layout pages.
	 */
	private String convertZenMasterPageToCleanLayout(AbstractPage abstractPage) throws Exception {
	    // Produces one layer holding one full-width column with one empty block, so the layout
	    // page has no section content of its own.
	    PageWrapper pageWrapper = PageWrapper.get(abstractPage);
		MacroDefinition newBlockMacro = pageWrapper.composeBlockMacro("");
		MacroDefinition newColumnMacro =
		    pageWrapper.composeColumnMacro(Confluence.macroToStorageFormat(newBlockMacro, abstractPage));
		MacroParser.setParameter(newColumnMacro, "width", "100%", abstractPage);
		MacroDefinition newLayerMacro =
		    pageWrapper.composeLayerMacro(Confluence.macroToStorageFormat(newColumnMacro, abstractPage));
		// The layer is given the position "ignore", the same value used for empty main columns
		// elsewhere in this class.
		MacroParser.setParameter(newLayerMacro, "position", "ignore", abstractPage);
		return MacroParser.macroAsStorageFormat(abstractPage, newLayerMacro);
	}

	/**
	 * Convert all the elements in the Zen Menu Page to Theme Press elements.
	 */
	private Page convertZenMenuToThemePress(Page zenMenuPage) throws Exception {
		// The root architect page is the rendering context for each column's storage format.
		Page rootPage = SpaceWrapper.getThemePressDefaultSpaceWrapper().getOrCreateArchitectPageRoot();
	    PageWrapper pageWrapper = PageWrapper.get(zenMenuPage);
		String storageFormat = Migrator.getBodyAsString(zenMenuPage);
		storageFormat = Migrator.ensureZenSectionInStorageFormat(storageFormat, zenMenuPage);
		List<MacroDefinition> zenSections = MacroParser.extractMacrosFromStorageFormat(zenMenuPage, storageFormat, "zen-section");

		StringBuilder menuBuilder = new StringBuilder();
		// Unlike header and footer conversion, each section here becomes a separate layer holding
		// a single column, so menu sections stack vertically in body order.
		for (MacroDefinition zenSection : zenSections) {
			MacroDefinition newColumn = generateColumnFromSection(zenSection, pageWrapper);
			String columnStorageFormat = MacroParser.macroAsStorageFormat(rootPage, newColumn);
			MacroDefinition newLayer = pageWrapper.composeLayerMacro(columnStorageFormat);
			// Section parameters are carried over onto the layer rather than the column.
			Migrator.migrateZenSectionParametersToLayoutMacro(zenSection, newLayer, zenMenuPage, rootPage);
			menuBuilder.append(MacroParser.macroAsStorageFormat(zenMenuPage, newLayer));
		}
		String title = Migrator.generateArchitectPageTitle(zenMenuPage);
		Page newMenu =
		    Migrator.isAuditing()
		        ? null
		        : SpaceWrapper.getThemePressDefaultSpaceWrapper().getOrCreateArchitectPageWithStorageFormat(title, menuBuilder.toString());
		Logger.audit(newMenu == null ? zenMenuPage : newMenu, "Check menu format", Logger.getAuditFile());
		return newMenu;
	}

	/**
	 * Convert old zen-sections in a page with columns into Theme Press layout elements. In this version, all left and right column sections are
	 * deleted; only the main content is kept in a single full-width column, and the columns are expected to come from the inherited layout.
	 */
	private void convertZenPageDeletingColumns(AbstractPage abstractPage) throws Exception {
	    // Used for pages that share another page's layout; their side columns are expected to come
	    // from that layout, so only section content without a column parameter is rebuilt here.
	    PageWrapper pageWrapper = PageWrapper.get(abstractPage);
		String storageFormat = Migrator.getBodyAsString(abstractPage);
		List<MacroDefinition> zenSections = ZenMacros.extractZenSections(abstractPage, storageFormat);
		List<MacroDefinition> zenMainContentSections = new ArrayList<MacroDefinition>();
		Logger.info("... ... Converting zen-sections to Theme Press layout, DELETING columns (inherited layout should restore)... ");

		for(MacroDefinition zenSection : zenSections) {
			String columnParam = MacroParser.getStringParameter(zenSection, "column");
			if (BravelixString.isSet(columnParam)) {
				// retain only the main content - delete the left & right column sections
			} else {
				zenMainContentSections.add(zenSection);
			}
		}

		// An empty main list yields null, replaced by a column with one empty block so the page
		// still has a layer and a content area.
		MacroDefinition mainColumn = generateColumnFromSections(zenMainContentSections, pageWrapper, abstractPage);
		if (mainColumn == null) {
			mainColumn = generateColumnWithBlock(pageWrapper, "", "ignore");
		}
		StringBuilder layerBuilder = new StringBuilder();
		// The main column always takes the full width because no side columns stay on the page.
		MacroParser.setParameter(mainColumn, "width", "100%", abstractPage);
		layerBuilder.append(MacroParser.macroAsStorageFormat(abstractPage, mainColumn));

		MacroDefinition newLayer = pageWrapper.composeLayerMacro(layerBuilder.toString());
		String layerStorageFormat = MacroParser.macroAsStorageFormat(abstractPage, newLayer);
		StringBuilder pageBuilder = new StringBuilder(layerStorageFormat);
		// The cast requires the page being converted to be a Page; the content-layout macro is
		// rendered after the layer so the page body ends with its display settings.
		MacroDefinition contentLayoutMacro = generateContentLayoutMacro(abstractPage, (Page) abstractPage);
		pageBuilder.append(MacroParser.macroAsStorageFormat(abstractPage, contentLayoutMacro));
		Logger.info("... ... Saving converted page content.");
		if (!Migrator.isAuditing()) {
		    // The whole body is replaced by the rebuilt layer and content-layout markup; anything
		    // outside zen-sections that was not carried into a block is not kept.
		    Confluence.savePageWithoutPermissionCheck(abstractPage, pageBuilder.toString(), "Zen Migrator: structure converted to Theme Press", false,
		        true);
		}
	}

	/**
	 * Convert any old zen-sections in the page to Theme Press layout elements, retaining all sections and their left, main and right columns.
	 */
	private void convertZenPageRetainingAll(AbstractPage abstractPage) throws Exception {
		// Rewrites the page itself with left, main and right columns so it can act as its own
		// layout; called only for pages that hold column sections.
		String storageFormat = Migrator.getBodyAsString(abstractPage);
		List<MacroDefinition> zenSections = ZenMacros.extractZenSections(abstractPage, storageFormat);
		// The root architect page, not the page being converted, is the context for rendering the
		// new macros.
		Page contextPage = SpaceWrapper.getThemePressDefaultSpaceWrapper().getOrCreateArchitectPageRoot();

		List<MacroDefinition> zenMainContentSections = new ArrayList<MacroDefinition>();
		List<MacroDefinition> zenLeftColumnSections = new ArrayList<MacroDefinition>();
		List<MacroDefinition> zenRightColumnSections = new ArrayList<MacroDefinition>();

		for(MacroDefinition zenSection : zenSections) {
			String columnParam = MacroParser.getStringParameter(zenSection, "column");
			// Unlike convertZenMasterPage, every section without a column parameter goes to the
			// main list whatever its position.
			if (!BravelixString.isSet(columnParam)) {
				zenMainContentSections.add(zenSection);
			} else if (columnParam.equals("left")) {
				zenLeftColumnSections.add(zenSection);
			} else if (columnParam.equals("right")) {
				zenRightColumnSections.add(zenSection);
			}
		}
		Logger.info("... ... Converting zen-sections to Theme Press layout, retaining ALL sections and columns.");
		// This call also refreshes the width fields from this page, so the column widths reflect
		// the page's own Zen settings.
		String convertedStorageFormat = generateStorageFormatFromSortedSections(abstractPage, contextPage,
				zenLeftColumnSections, zenMainContentSections, zenRightColumnSections);

		Logger.info("... ... Saving converted page content.");
		if (!Migrator.isAuditing()) {
		    // Only the layer markup is saved; no content-layout macro is appended here, unlike
		    // convertZenPageDeletingColumns.
		    Confluence.savePageWithoutPermissionCheck(abstractPage, convertedStorageFormat, "Zen Migrator: structure converted to Theme Press",
		        false, true);
		}
	}

	/**
	 * Keep only the main content sections of a shared master in a single full-width column. Column sections and sections positioned at the top or
	 * bottom are dropped, since they are transferred into the micro layout page.
	 */
	@SuppressWarnings("unused")
    private void convertZenPageSavingMainContentOnly(AbstractPage sharedZenMaster) throws Exception {
        // Rewrites a shared master so it keeps only its own body sections; column sections and top
        // or bottom sections are skipped because the shared micro layout page built from this
        // master already holds them.
        PageWrapper pageWrapper = PageWrapper.get(sharedZenMaster);
		String storageFormat = Migrator.getBodyAsString(sharedZenMaster);
		List<MacroDefinition> zenSections = ZenMacros.extractZenSections(sharedZenMaster, storageFormat);
		List<MacroDefinition> zenMainContentSections = new ArrayList<MacroDefinition>();
		Logger.info("... ... Converting zen-sections to Theme Press layout, saving main content ONLY... ");
		for(MacroDefinition zenSection : zenSections) {
			String columnParam = MacroParser.getStringParameter(zenSection, "column");
			// Sections with a column parameter fall through both branches and are dropped without
			// logging.
			if (!BravelixString.isSet(columnParam)) {
				String positionParam = MacroParser.getStringParameter(zenSection, "position");
				if (TextUtils.stringSet(positionParam)	&& (positionParam.equalsIgnoreCase("top") || positionParam.equalsIgnoreCase("bottom"))) {
					continue;
				} else {
					zenMainContentSections.add(zenSection);
				}
			}
		}
		MacroDefinition mainColumn = generateColumnFromSections(zenMainContentSections, pageWrapper, sharedZenMaster);
		// With no main sections left, an empty block with position "ignore" keeps the layer from
		// being empty.
		if (mainColumn == null) {
			mainColumn = generateColumnWithBlock(pageWrapper, "", "ignore");
		}
		StringBuilder layerBuilder = new StringBuilder();
		MacroParser.setParameter(mainColumn, "width", "100%", sharedZenMaster);
		layerBuilder.append(MacroParser.macroAsStorageFormat(sharedZenMaster, mainColumn));
		MacroDefinition newLayer = pageWrapper.composeLayerMacro(layerBuilder.toString());
		String layerStorageFormat = MacroParser.macroAsStorageFormat(sharedZenMaster, newLayer);
		Logger.info("... ... Saving converted page content.");
		if (!Migrator.isAuditing()) {
		    // The saved body is only the layer; no content-layout macro is appended.
		    Confluence.savePageWithoutPermissionCheck(sharedZenMaster, layerStorageFormat, "Zen Migrator: structure converted to Theme Press", false, true);
		}
	}

	/**
	 * Create a special Architect Page instance from a Zen Master, used as a layout page.
	 */
	protected Page createMicroArchitectPage(AbstractPage abstractPage, String pageTitle, String masterType) throws Exception {
		// Sets canvasWidth first, because the content-layout macro and the container-width
		// attribute below both read it.
		initializePageLayoutWidths(abstractPage);

		SpaceWrapper spaceWrapper = SpaceWrapper.getThemePressDefaultSpaceWrapper();
		Page rootPage = spaceWrapper.getOrCreateArchitectPageRoot();

		// "OWN" gives an empty single-column layout, since the page keeps its own sections in its
		// body; any other type rebuilds the master's side and top or bottom sections into the
		// layout.
		String xhtmlLayerContent =
		    masterType.equals("OWN")
		        ? convertZenMasterPageToCleanLayout(abstractPage)
		        : convertZenMasterPage(abstractPage, rootPage);
		MacroDefinition contentLayoutMacro = generateContentLayoutMacro(abstractPage, rootPage);

		StringBuilder layoutPageContent = new StringBuilder(xhtmlLayerContent);
		layoutPageContent.append(MacroParser.macroAsStorageFormat(rootPage, contentLayoutMacro));
		// The same instant is passed twice to getOrCreatePage.
		Calendar now = Calendar.getInstance();
		// Returns null in audit mode only after the content is assembled, so conversion errors
		// still surface while nothing is created.
		if (Migrator.isAuditing()) {
			return null;
		}
		Page architectPage =
		    Confluence.getOrCreatePage(spaceWrapper.getConfluenceSpace(), pageTitle, layoutPageContent.toString(), false, rootPage, now, now);
		// Add the canvas width as a page attribute
		PageWrapper.get(architectPage).setContainerWidth(getCanvasWidth());
		return architectPage;
	}

	/**
	 * Generate a Column Macro from a single zen-section.
	 */
	protected MacroDefinition generateColumnFromSection(MacroDefinition zenSection, PageWrapper pageWrapper) throws Exception {
		// Builds one block from the section, copies the section's position onto the block, and
		// wraps that single block in a column.
		String positionParam = MacroParser.getStringParameter(zenSection, "position");
		MacroDefinition newBlock = ZenMacros.composeBlockFromSection(zenSection, pageWrapper);
		MacroParser.setParameter(newBlock, "position", positionParam, pageWrapper.getConfluencePage());
		return pageWrapper.composeColumnMacro(MacroParser.macroAsStorageFormat(pageWrapper.getConfluencePage(), newBlock));
	}

	/**
	 * Generate a single Column Macro wrapped around Block Macros from an ordered list of zen-sections.
	 */
	protected MacroDefinition generateColumnFromSections(List<MacroDefinition> zenSections, PageWrapper pageWrapper,
	    AbstractPage contextPage) throws Exception {

		// Null signals "no column" to callers, which either omit that column or substitute an
		// empty one.
		if (zenSections.isEmpty()) {
			return null;
		}
		// A non-empty tab ID marks the whole column as tabbed once the loop ends.
		String sectionTabID = Migrator.sectionTab(zenSections);
		StringBuilder allBlocksXHTMLBuilder = new StringBuilder("");
		for(MacroDefinition zenSection : zenSections) {
            // some sections have "tab" parameters. They will NOT be migrated.
			if (zenSection.getParameter("tab") != null) {
				// The raw zen-section markup is placed inside the new column at its original
				// position among the converted blocks.
				allBlocksXHTMLBuilder.append(MacroParser.macroAsStorageFormat(contextPage, zenSection));
				continue;
			}
			MacroDefinition newBlock = ZenMacros.composeBlockFromSection(zenSection, pageWrapper);
			// Lets each converted block take part in the tab group identified by sectionTabID.
			ZenMacros.updateBlockForTabs(zenSection, newBlock, sectionTabID, pageWrapper);
			String positionParam = MacroParser.getStringParameter(zenSection, "position");
			MacroParser.setParameter(newBlock, "position", positionParam, pageWrapper.getConfluencePage());
			allBlocksXHTMLBuilder.append(MacroParser.macroAsStorageFormat(contextPage, newBlock));
		}
		// Blocks are concatenated in list order, so the section order of the source page is
		// preserved inside the column.
		MacroDefinition newColumn = pageWrapper.composeColumnMacro(allBlocksXHTMLBuilder.toString());
		if (BravelixString.isSet(sectionTabID)) {
			MacroParser.setBooleanParameter(newColumn, "tabbed-blocks", true, pageWrapper.getConfluencePage());
		}
		return newColumn;
	}

	/**
	 * Generate a column macro with an (optionally) empty block macro composed from XHTML within the block
	 * 
	 */
	protected MacroDefinition generateColumnWithBlock(PageWrapper pageWrapper, String xhtmlOptionalContent,
	    String position) throws Exception {
		// Empty content gives an empty block; the position is applied only when non-empty, and the
		// callers in this class pass "ignore".
		MacroDefinition block = pageWrapper.composeBlockMacro(xhtmlOptionalContent);
		if (BravelixString.isSet(position)) {
			MacroParser.setParameter(block, "position", position, pageWrapper
			    .getConfluencePage());
		}
		return pageWrapper.composeColumnMacro(MacroParser.macroAsStorageFormat(pageWrapper
		    .getConfluencePage(), block));
	}

	/**
	 * Builds the content-layout macro from the Zen page settings; container-width comes from
	 * canvasWidth, so initializePageLayoutWidths must already have run for the current page.
	 */
	private MacroDefinition generateContentLayoutMacro(AbstractPage zenMasterPage, Page rootPage) throws Exception {
		MacroDefinition contentLayout = MacroParser.createMacroDefinition("content-layout");
		MacroParser.setParameter(contentLayout, "container-width", getCanvasWidth(), rootPage);
		ZenSection zenSection = ZenSection.forPage(zenMasterPage);
		ZenPageSettings pageSettings = zenSection.getZenPageSettings();
		// Each visible Zen element maps to its Theme Press display mode and each hidden one to
		// "hide"; for example shown metadata gives page-info-display="layer" and shown breadcrumbs
		// gives breadcrumbs-display="header".
		String title = pageSettings.getShowPageTitle() ? "integrated" : "hide";
		String labels = pageSettings.getShowLabels() ? "integrated" : "hide";
		String comments = pageSettings.getShowComments() ? "integrated" : "hide";
		String metadata = pageSettings.getShowMetadata() ? "layer" : "hide";
		String breadcrumbs = pageSettings.getShowBreadcrumbs() ? "header" : "hide";
		MacroParser.setParameter(contentLayout, "page-title-display", title, rootPage);
		MacroParser.setParameter(contentLayout, "likes-and-labels-display", labels, rootPage);
		MacroParser.setParameter(contentLayout, "comments-display", comments, rootPage);
		MacroParser.setParameter(contentLayout, "page-info-display", metadata, rootPage);
		MacroParser.setParameter(contentLayout, "breadcrumbs-display", breadcrumbs, rootPage);
		return contentLayout;
	}

	/**
	 * Returns the Micro Level Bravelix Layout Page for a single Micro Master page, creating it if it does not exist yet.
	 * 
	 * @param abstractPage
	 * @param pageSettings
	 * @param aSpace
	 * @param masterType
	 * @return page
	 * @throws Exception
	 */
	protected Page generateLayoutPageFromMicroMaster(AbstractPage abstractPage, ZenPageSettings pageSettings, Space aSpace,
	    String masterType) throws Exception {

		// The title is derived from the page, its settings and the master type, so pages sharing
		// one master resolve to the same title and reuse one layout page.
		String microMasterPageTitle = Migrator.getMicroArchitectPageTitle(abstractPage, pageSettings, masterType);
		Page microArchitectPage =
		    Confluence.getPageManager().getPage(ThemePress.getThemePressDefaultSpace().getKey(), microMasterPageTitle);
		if (microArchitectPage != null) {
			Logger.info("... ...A .layout page already exists: " + microArchitectPage.getDisplayTitle());
			// Even when reusing the page, the width fields are refreshed from this page so later
			// builders read its widths, not those of a previously processed page.
			initializePageLayoutWidths(abstractPage);
		} else {
			Logger.info("... ...Creating micro layout page: " + microMasterPageTitle);
			microArchitectPage = createMicroArchitectPage(abstractPage, microMasterPageTitle, masterType);
		}
		return microArchitectPage;
	}

	/**
	 * Generate layer storage format holding the left, main and right column macros built from the sorted zen-sections.
	 */
	private String generateStorageFormatFromSortedSections(AbstractPage abstractPage, Page contextPage,
	    List<MacroDefinition> zenLeftColumnSections, List<MacroDefinition> zenMainContentSections,
	    List<MacroDefinition> zenRightColumnSections) throws Exception {

        // Columns are always emitted left, main, right; empty side lists are omitted, while an
        // empty main list is replaced by an empty column so every layer has a main column.
        PageWrapper pageWrapper = PageWrapper.get(contextPage);
		MacroDefinition mainColumn = generateColumnFromSections(zenMainContentSections, pageWrapper, contextPage);
		MacroDefinition leftColumn = generateColumnFromSections(zenLeftColumnSections, pageWrapper, contextPage);
		MacroDefinition rightColumn = generateColumnFromSections(zenRightColumnSections, pageWrapper, contextPage);
		// Widths are computed after the columns are built but before any width parameter is set,
		// so the percents used are this page's.
		initializePageLayoutWidths(abstractPage);
		StringBuilder layerBuilder = new StringBuilder();

		if (leftColumn != null) {
			MacroParser.setParameter(leftColumn, "width", getLeftColumnPercent(), contextPage);
			layerBuilder.append(MacroParser.macroAsStorageFormat(contextPage, leftColumn));
		}
		if (mainColumn == null) {
			// The substitute main column gets position "ignore" on its block and still receives
			// the main percent width.
			MacroDefinition emptyMainColumn = generateColumnWithBlock(pageWrapper, "", "ignore");
			MacroParser.setParameter(emptyMainColumn, "width", getMainColumnPercent(), contextPage);
			layerBuilder.append(MacroParser.macroAsStorageFormat(contextPage, emptyMainColumn));
		} else {
			MacroParser.setParameter(mainColumn, "width", getMainColumnPercent(), contextPage);
			layerBuilder.append(MacroParser.macroAsStorageFormat(contextPage, mainColumn));
		}
		if (rightColumn != null) {
			MacroParser.setParameter(rightColumn, "width", getRightColumnPercent(), contextPage);
			layerBuilder.append(MacroParser.macroAsStorageFormat(contextPage, rightColumn));
		}
		MacroDefinition newLayer = pageWrapper.composeLayerMacro(layerBuilder.toString());
		return MacroParser.macroAsStorageFormat(contextPage, newLayer);
	}

    protected String getCanvasWidth() {
		return canvasWidth;
	}

	protected void setCanvasWidth(String canvasWidth) {
		this.canvasWidth = canvasWidth;
	}

	/**
	 * Looks up the converted page by its generated title in the space with key
	 * "themepressdefault"; a hit lets the migrate methods skip conversion on reruns.
	 */
	protected Page getExistingLayoutPage(Page zenMasterPage) {
		String existingTitle = Migrator.generateArchitectPageTitle(zenMasterPage);
		return Confluence.getPage("themepressdefault", existingTitle);
	}

	protected String getLeftColumnPercent() {
		return leftColumnPercent;
	}

	protected void setLeftColumnPercent(String leftColumnPercent) {
		this.leftColumnPercent = leftColumnPercent;
	}

	@SuppressWarnings("unused")
	private String getLogoOrBannerFileType (File logoOrBannerFile) {
		String extension = BravelixFile.fileExtension(logoOrBannerFile);
		if (extension.equalsIgnoreCase("gif")) {
			return "image/gif";
		}
		if (extension.equalsIgnoreCase("png")) {
			return "image/png";
		}
		if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
			return "image/jpeg";
		}
		return null;
	}

	protected String getMainColumnPercent() {
		return mainColumnPercent;
	}

	protected void setMainColumnPercent(String mainColumnPercent) {
		this.mainColumnPercent = mainColumnPercent;
	}

	protected Space getMigratingSpace() {
		return migratingSpace;
	}

	protected void setMigratingSpace(Space migratingSpace) {
		this.migratingSpace = migratingSpace;
	}

	protected String getRightColumnPercent() {
		return rightColumnPercent;
	}

	protected void setRightColumnPercent(String rightColumnPercent) {
		this.rightColumnPercent = rightColumnPercent;
	}

	/**
	 * Turns the Zen column widths into percentage strings and a pixel canvas width for this page,
	 * overwriting the values left by any earlier page.
	 */
	protected void initializePageLayoutWidths(AbstractPage abstractPage) throws XhtmlException {
		DecimalFormat df = new DecimalFormat("#.0%");
		DecimalFormat pxf = new DecimalFormat("#px");

		// Whether each side column has content is passed to the Zen width functions alongside the
		// page.
		boolean hasLeftColumn = ZenSection.forPageFromCache(abstractPage).hasLeftColumnContents(); 
		boolean hasRightColumn = ZenSection.forPageFromCache(abstractPage).hasRightColumnContents(); 
		double leftColumnWidth = Zen.leftColumnWidth(abstractPage, hasLeftColumn, hasRightColumn);
		double rightColumnWidth = Zen.rightColumnWidth(abstractPage, hasLeftColumn, hasRightColumn);
		double mainColumnWidth = Zen.mainColumnWidth(abstractPage, hasLeftColumn, hasRightColumn);
		// For example left 200, right 160 and main 600 give a total of 960; left becomes 0.2083,
		// formatted "20.8%", and right 0.1667, formatted "16.7%".
		double totalColumnWidth = leftColumnWidth + rightColumnWidth + mainColumnWidth;
		// convert the column widths to percents...
		double leftColumnDbl = (leftColumnWidth / totalColumnWidth);
		double rightColumnDbl = (rightColumnWidth / totalColumnWidth);
		// Main is the remainder rather than its own ratio; in the example it is 1 - 0.375 = 0.625,
		// formatted "62.5%".
		double mainColumnDbl = 1 - (rightColumnDbl + leftColumnDbl);

		setLeftColumnPercent(df.format(leftColumnDbl));
		setRightColumnPercent(df.format(rightColumnDbl));
		setMainColumnPercent(df.format(mainColumnDbl));
		ZenThemeSettings settings = ZenThemeSettings.getSettings(abstractPage);
		ZenPageSettings pageSettings = Zen.getZenPageSettings(abstractPage);
		// The page's own canvas width wins when set; otherwise the theme-level number is formatted
		// with the "#px" pattern, so 960 becomes "960px".
		String widthString = BravelixString.isSet(pageSettings.getCanvasWidth())
		    ? pageSettings.getCanvasWidth()
		    : pxf.format(settings.getCanvasWidth());
		// A page value without a unit such as "1000" becomes "1000px", so the stored width always
		// ends in px.
		if (!widthString.endsWith("px")) {
			widthString = widthString + "px";
		}
		setCanvasWidth(widthString);
	}

	/**
	 * Closing banner for a space, followed by two blank lines to separate it from the next space's
	 * output.
	 */
	private void logEndMigratingSpace() throws IOException {
		Logger.info("........................................................");
		Logger.info("End migration layout for Space: " + getMigratingSpace().getDisplayTitle());
		Logger.info("........................................................");
		Logger.newline();
		Logger.newline();
	}

	/**
	 * Opening banner for a space, preceded by two blank lines; both migrate methods call it before
	 * their work.
	 */
	private void logMigratingSpace() throws IOException {
		Logger.newline();
		Logger.newline();
		Logger.info("........................................................");
		Logger.info("Migrating Layout for Space: " + getMigratingSpace().getDisplayTitle());
		Logger.info("........................................................");
	}

	protected void migrateDotZenPages() throws Exception {
		// isDefault is true only when this space is the site master space; only then is each
		// converted piece also set as the site-wide default.
		ZenSpace zenSpace = ZenSpace.get(getMigratingSpace());
		boolean isDefault = getMigratingSpace().getKey().equals(ZenThemeSettings.getSiteMasterSpaceKey());

		Map<String, String> newLayouts = new HashMap<String, String>();
		// Log text used whenever a piece is absent or its conversion returned null, for example in
		// audit mode.
		String NOT_MIGRATED = "None found - not migrated";

		// Each piece is looked up by a fixed page title in the space Zen reports for that piece.
		Page newPageLayout = migrateMasterPage(zenSpace.getMasterSpace(), ".zen.master");
		Logger.info("Zen Master converted: " + (newPageLayout == null ? NOT_MIGRATED : newPageLayout.getTitle()));
		if (isDefault && newPageLayout != null) {
			BravelixThemeSettings.setDefaultLayout(newPageLayout.getTitle());
			Logger.info(newPageLayout.getTitle() + " set to be the default layout page.");
		}

		Page newBlogLayout = migrateMasterPage(zenSpace.getBlogMasterSpace(), ".zen.blog.master");
		Logger.info("Zen Blog Master converted to: " + (newBlogLayout == null ? NOT_MIGRATED : newBlogLayout.getTitle()));

		Page newHeaderLayout = migrateZenHeaderFooter(zenSpace.getHeader(), ".zen.header");
		Logger.info("Zen Header converted to: " + (newHeaderLayout == null ? NOT_MIGRATED : newHeaderLayout.getTitle()));
		if (isDefault && newHeaderLayout != null) {
			BravelixThemeSettings.setDefaultHeader(newHeaderLayout.getTitle());
			Logger.info(newHeaderLayout.getTitle() + " set to be the default header page.");
		}

		Page newFooterLayout = migrateZenHeaderFooter(zenSpace.getFooter(), ".zen.footer");
		Logger.info("Zen Footer converted to: " + (newFooterLayout == null ? NOT_MIGRATED : newFooterLayout.getTitle()));
		if (isDefault && newFooterLayout != null) {
			BravelixThemeSettings.setDefaultFooter(newFooterLayout.getTitle());
			Logger.info(newFooterLayout.getTitle() + " set to be the default footer page.");
		}

		// The menu's source page comes from the Zen space, not from a title.
		Page newMenuLayout = migrateZenMenu(zenSpace.getMenu());
		Logger.info("Zen Menu converted to: " + (newMenuLayout == null ? NOT_MIGRATED : newMenuLayout.getTitle()));
		if (isDefault && newMenuLayout != null) {
			BravelixThemeSettings.setDefaultMenu(newMenuLayout.getTitle());
			Logger.info(newMenuLayout.getTitle() + " set to be the default menu page.");
		}

		// The banner has no existing-page check before conversion; it relies on getOrCreate in
		// convertZenBannerToThemePress.
		Page newBanner = migrateZenBanner(zenSpace.getAdminNotice());
		Logger.info("Zen Admin Banner converted to: " + (newBanner == null ? NOT_MIGRATED : newBanner.getTitle()));
		if (isDefault && newBanner != null) {
			BravelixThemeSettings.setDefaultBanner(newBanner.getTitle());
			Logger.info(newBanner.getTitle() + " set to be the default banner page.");
		}

		// remember which pages we migrated
		newLayouts.put("Page", newPageLayout != null ? newPageLayout.getTitle() : null);
		newLayouts.put("Blog", newBlogLayout != null ? newBlogLayout.getTitle() : null);
		newLayouts.put("Header", newHeaderLayout != null ? newHeaderLayout.getTitle() : null);
		newLayouts.put("Footer", newFooterLayout != null ? newFooterLayout.getTitle() : null);
		newLayouts.put("Menu", newMenuLayout != null ? newMenuLayout.getTitle() : null);
		newLayouts.put("Banner", newBanner != null ? newBanner.getTitle() : null);

		// Runs after every piece so the space settings point at all pages created or found in this
		// run.
		updateSpaceArchitectTabSettings(zenSpace, newLayouts);
	}

	/**
	 * If a Space has a Master Page, use it as the origin for a Bravelix page layout.
	 * 
	 * @param masterSpace
	 * @param masterPageTitle
	 * @throws Exception
	 */
	protected Page migrateMasterPage(Space masterSpace, String masterPageTitle) throws Exception {
		// Returns null when the space has no master space or no page with the given title, which
		// migrateDotZenPages logs as not migrated.
		if (masterSpace == null) {
			Logger.info("In migrateMasterPage, no ZenMasterSpace for space: " + getMigratingSpace().getName());
			return null;
		}
		Page zenMasterPage = Confluence.getPage(masterSpace.getKey(), masterPageTitle);
		if (zenMasterPage == null) {
			Logger.info("Zen Master page " + masterPageTitle + " is missing for space: " + getMigratingSpace().getName() + " (" + getMigratingSpace().getKey() + ") + . No Theme Press .layout created.");
			return null;
		}
		Page existingLayout = getExistingLayoutPage(zenMasterPage);
		// An existing layout page is returned unchanged, so rerunning the migration neither
		// reconverts nor overwrites it.
		if (existingLayout != null) {
			Logger.info("A .layout page already exists for " + zenMasterPage.getDisplayTitle() + " as: " + existingLayout.getDisplayTitle());
			return existingLayout;
		}
		
		return convertMasterPageLayoutToThemePress(zenMasterPage);
	}

	
	/**
	 * Order matters: the shared layout is created or found from the other master first, while that
	 * master still has its column sections, then the master's body is cut down to main content,
	 * then the migrating page is pointed at the layout.
	 */
	private void migrateOverridingPageOtherLayoutSource(AbstractPage migratingPage, ZenPageSettings pageSettings, AbstractPage otherZenMaster) throws Exception {
		ZenSection otherMasterZenSection = ZenSection.forPage(otherZenMaster);
		ZenPageSettings otherMasterPageSettings = otherMasterZenSection.getZenPageSettings();
		Logger.info("... ... Generate new bravelix layout from otherMaster page:");
		Page microArchitectPage =
		    generateLayoutPageFromMicroMaster(otherZenMaster, otherMasterPageSettings, getMigratingSpace(), "SHARED");
		Logger.info("... ... Convert otherMaster zen-sections:");
		convertZenPageSavingMainContentOnly(otherZenMaster);
		overrideDefaultLayout(migratingPage, microArchitectPage);
	}

	
	/**
	 * The page becomes its own layout source; pages with column sections are rebuilt with all
	 * columns, and pages without are handled by ZenMacros.migrateZenSectionsInPage.
	 */
	private void migrateOverridingPageSelfAsLayout(AbstractPage migratingPage, ZenPageSettings pageSettings) throws Exception {
		Page microArchitectPage =
		    generateLayoutPageFromMicroMaster(migratingPage, pageSettings, getMigratingSpace(), "OWN");
		if (hasColumns(migratingPage)) {
			convertZenPageRetainingAll(migratingPage);
		} else {
			ZenMacros.migrateZenSectionsInPage(migratingPage);
		}
		overrideDefaultLayout(migratingPage, microArchitectPage);
	}

	/**
	 * A missing admin notice page is logged and yields null.
	 */
	protected Page migrateZenBanner(Page zenAdminNotice) throws Exception {
		if (zenAdminNotice == null) {
			Logger.info("Zen Admin Notice page is missing for space: " + getMigratingSpace().getName() + " (" + getMigratingSpace().getKey() + ") + . No Theme Press .banner created.");
			return null;
		}
		return convertZenBannerToThemePress(zenAdminNotice);
	}

	/**
	 * Returns null for an unconfigured page and an existing converted page unchanged; only
	 * otherwise is a new header or footer page built.
	 */
	protected Page migrateZenHeaderFooter(Page headerOrFooterPage, String headerOrFooter) throws Exception {
		if (headerOrFooterPage == null) {
			Logger.info("Zen Header/Footer page ("	+ headerOrFooter + ") not configured for space: " + getMigratingSpace().getName() + " (" + getMigratingSpace().getKey() + ") + . No Theme Press .layout needed.");
			return null;
		}
		Page existingLayout = getExistingLayoutPage(headerOrFooterPage);
		if (existingLayout != null) {
			Logger.info("A ThemePress header page already exists for " + headerOrFooterPage.getTitle() + " as: "	+ existingLayout.getTitle());
			return existingLayout;
		}
		return convertZenHeaderOrFooterToThemePress(headerOrFooterPage);
	}

	/**
	 * Generate a Micro Master layout page for each micro-master page in this space (in Zen Version 3, a micro master could be the zen-master page itself, or a
	 * page which overrides the zen-master page.)
	 */
	public Map<String, String> migratePagesOverridingMasters() throws IOException {
		// The returned map holds one entry, keyed by the space key, with COMPLETE or FAILED.
		Map<String, String> migrationStatus = new HashMap<String, String>();
		logMigratingSpace();
		try {
			Logger.newline();
			Logger.info("[............Begin migrating pages that override the zen master page.............]");
			migratePagesOverridingMastersInSpace(migrationStatus);
			Logger.info("[............End migrating pages that override the zen master page.............]");
			// A FAILED status recorded by any single page is kept rather than overwritten with
			// COMPLETE.
			if (!FAILED.equals(migrationStatus.get(getMigratingSpace().getKey()))) {
				migrationStatus.put(getMigratingSpace().getKey(), COMPLETE);
			}
		} catch (Exception ex) {
			Logger.error("Failed to migrate pages overriding zen masters for Space: " + getMigratingSpace().getName(), ex);
			Logger.newline();
			// An exception escaping the page loop marks the space FAILED and returns before the
			// end banner is logged.
			migrationStatus.put(getMigratingSpace().getKey(), FAILED);
			return migrationStatus;
		}
		logEndMigratingSpace();
		return migrationStatus;
	}

	/**
	 * Migrate every non-master page in the space that overrides a master page, preserving its column structure.
	 */
	public void migratePagesOverridingMastersInSpace(Map<String, String> migrationStatus) {
		// Pages whose cached section reports them as masters are skipped, so only pages that point
		// at or replace a master are processed here.
		for(AbstractPage abstractPage : Confluence.getAllAbstractPages(getMigratingSpace())) {
			if (ZenSection.forPageFromCache(abstractPage).isMaster()) {
				continue;
			}
			migratePageOverridingMaster(abstractPage, migrationStatus);
		}
	}

	/**
	 * Migrate a page which overrides the zen master. The page may be a stand-alone micro master which uses its own page as a layout, or it may use
	 * another page as its master. A single layout page may service multiple micro master pages in this situation.
	 */
	public void migratePageOverridingMaster(AbstractPage migratingPage, Map<String, String> migrationStatus) {
		// Pages without a zen-master macro are left untouched; this return and the one below do
		// not reach the cache reset at the end.
		if (!MacroParser.hasMacro(migratingPage, "zen-master")) {
			return;
		}
		try {
			Logger.info("Processing page: " + migratingPage.getTitle());
			ZenSection zenSection = ZenSection.forPageFromCache(migratingPage);
			AbstractPage otherMaster = zenSection.getMaster();
			ZenPageSettings pageSettings = zenSection.getZenPageSettings();
			if (!zenSection.isOverridingSpaceMaster()) {
				Logger.info("... Page has zen-master macro, but does not override the .zen-master page.");
				return;
			} else if (zenSection.hasZenSectionMacros("float", "left") || zenSection.hasZenSectionMacros("float", "right")) {
			    try {
			        ZenMacros.checkForColumnsNumber(migratingPage);
			    } catch (Exception e) {
			        Logger.audit(migratingPage, "Review Layout: It was not possible to verify number of columns", Logger.getAuditFile());
					}
			}
			// A page that is its own master, or that has no master page, becomes its own layout; a
			// page using another master shares that master's layout; if neither holds, nothing is
			// converted.
			if (zenSection.isOwnMaster() || otherMaster == null) {
				Logger.info("... Migrating page as its own master.");
				migrateOverridingPageSelfAsLayout(migratingPage, pageSettings);
			} else if (zenSection.isUsingOtherPageAsMaster()) {
				Logger.info("... Migrating page and its shared micro master: " + otherMaster);
				migrateOverridingPageOtherLayoutSource(migratingPage, pageSettings, otherMaster);
				// Runs after the shared layout is linked, so the side columns removed from this
				// page are supplied by that layout.
				convertZenPageDeletingColumns(migratingPage);
			}
		} catch (Exception ex) {
			Logger.error("Failed to migrate page overriding zen master: " + migratingPage, ex);
			Logger.newline();
			migrationStatus.put(getMigratingSpace().getKey(), FAILED);
		}
		// The PageWrapper cache is reset after each processed page.
		PageWrapper.resetCache();
	}

	/**
	 * Generate Zen Master, Blog Master, Header, Footer, Menu, and Banner layout Pages.
	 */
	public Map<String, String> migrateZenLayouts() throws IOException {
		Map<String, String> migrationStatus = new HashMap<String, String>();
		logMigratingSpace();
		// Runs before the try block, so an IOException from the settings migration escapes this
		// method instead of producing a FAILED status.
		migrateZenSpaceSettings();
		try {
			Logger.newline();
			Logger.info("[............Begin migrating Zen master pages.............]");
			migrateDotZenPages();
			Logger.info("[............End migrating Zen master pages.............]");
			// COMPLETE is recorded only when every piece converted without throwing.
			migrationStatus.put(getMigratingSpace().getKey(), COMPLETE);
		} catch (Exception ex) {
			Logger.error("Failed to migrate Zen master pages for Space: " + getMigratingSpace().getName(), ex);
			Logger.newline();
			migrationStatus.put(getMigratingSpace().getKey(), FAILED);
			return migrationStatus;
		}
		logEndMigratingSpace();
		return migrationStatus;
	}

	/**
	 * Returns null for a missing menu page and an existing converted page unchanged; otherwise
	 * builds a new menu page.
	 */
	protected Page migrateZenMenu(Page zenMenuPage) throws Exception {
		if (zenMenuPage == null) {
			Logger.info("Zen Menu page is missing for space: " + getMigratingSpace().getName() + " (" + getMigratingSpace().getKey() + ") + . No Theme Press .menu created.");
			return null;
		}
		Page existingLayout = getExistingLayoutPage(zenMenuPage);
		if (existingLayout != null) {
			Logger.info("A ThemePress menu page already exists for " + zenMenuPage.getTitle()	+ " as: " + existingLayout.getTitle());
			return existingLayout;
		}
		return convertZenMenuToThemePress(zenMenuPage);
	}

	/**
	 * Copies the logo target space and the brand logo into the Theme Press settings and
	 * attachments of this space; nothing happens in audit mode or for spaces Zen does not mark as
	 * Zen spaces.
	 */
	protected void migrateZenSpaceSettings() throws IOException {
	    // Don't do anything if we're only running in audit mode ...
		if (Migrator.isAuditing()) {
			return;
		}
		// If not a Zen space, then there's nothing to do ...
		if (!Zen.isZen(getMigratingSpace())) {
			return;
		}
		// logo target space
		String targetKey = ZenThemeSettings.getLogoTargetSpace(getMigratingSpace());
		String defaultTarget = Confluence.getSiteHomeSpaceKey();
		// The target is stored only when set and different, ignoring case, from the site home
		// space key.
		if (TextUtils.stringSet(targetKey) && !targetKey.equalsIgnoreCase(defaultTarget)) {
			BravelixThemeSettings.setLogoTargetSpace(getMigratingSpace(), targetKey);
		}
		String logoSource = ZenThemeSettings.getLogoFromBrand(getMigratingSpace());
		// save the logo as an attachment
		if (TextUtils.stringSet(logoSource)) {
			ZenThemeSettings spaceSettings = ZenThemeSettings.getSettings(getMigratingSpace());
			String brandName = spaceSettings.getBrandName();
			String logoFilename = spaceSettings.getLogo();
			File logoFile = BrandPlugin.getImageLocation(brandName, logoFilename);
			// A logo with an unsupported extension is logged and the method stops before any
			// attachment is created.
			String logoFileType = getLogoOrBannerFileType(logoFile);
			if (!TextUtils.stringSet(logoFileType)) {
				Logger.error("Non-compliant logo filetype found: " + logoFile.getName() + " for brand: " + brandName
					+ " used by space: " + getMigratingSpace().getName());
				return;
			}
			Attachment newAttachment = new Attachment();
			// The copy is always named "space-logo" plus the original extension, so "brand.png"
			// becomes "space-logo.png".
			String logoCopyFilename = "space-logo." + BravelixFile.fileExtension(logoFile);
			newAttachment.setFileName(logoCopyFilename);
			newAttachment.setFileSize(logoFile.length());
			newAttachment.setContentType(logoFileType);
			newAttachment.setVersion(1);
			// The attachment is added to the space home page before its content is saved.
			getMigratingSpace().getHomePage().addAttachment(newAttachment);
			InputStream logoContent = null;
			try {
				logoContent = new FileInputStream(logoFile);
				// The stream is closed in the finally block on both success and failure; a read or
				// save error is logged and ends the method.
				Confluence.getAttachmentManager().saveAttachment(newAttachment, null, logoContent);
			} catch (Exception e) {
				Logger.error("Unable to read logo file " + logoFile.getName() + " for brand: " + brandName
					+ " used by space: " + getMigratingSpace().getName());
				e.printStackTrace();
				return;
			} finally {
				IOUtils.closeQuietly(logoContent);
			}
		}
	}

    /**
     * Marks the page as overriding the space layout and points it at the given layout page; in
     * audit mode nothing is changed.
     */
    protected void overrideDefaultLayout(AbstractPage abstractPage, Page layoutPage) throws IOException {
    	if (Migrator.isAuditing()) {
    		return;
    	}
		Logger.info("... ...Setting layout (on " + abstractPage.getTitle() + ") to new micro layout page: " + layoutPage);
	    PageWrapper pageWrapper = PageWrapper.get(abstractPage);
		pageWrapper.setOverrideLayout(true);
		pageWrapper.setLayoutPage(layoutPage);
	}

	/**
	 * Update the space-wide layout settings with the new layout pages, unless they come from the site master space.
	 */
	protected void updateSpaceArchitectTabSettings(ZenSpace zenSpace, Map<String, String> newLayouts) {
		// An entry is applied only when its title is non-empty and the Space object for that piece
		// differs from the site master space.
		Space siteMasterSpace = ZenThemeSettings.getSiteMasterSpace();
		String pageLayout = newLayouts.get("Page");
		if (TextUtils.stringSet(pageLayout) && zenSpace.getMasterSpace() != siteMasterSpace) {
			BravelixThemeSettings.setLayoutPage(getMigratingSpace(), pageLayout);
		}
		String blogLayout = newLayouts.get("Blog");
		if (TextUtils.stringSet(blogLayout) && zenSpace.getBlogMasterSpace() != siteMasterSpace) {
			BravelixThemeSettings.setBlogLayoutPage(getMigratingSpace(), blogLayout);
		}
		String headerLayout = newLayouts.get("Header");
		if (TextUtils.stringSet(headerLayout) && zenSpace.getHeaderSpace() != siteMasterSpace) {
			BravelixThemeSettings.setHeaderPage(getMigratingSpace(), headerLayout);
		}
		String footerLayout = newLayouts.get("Footer");
		if (TextUtils.stringSet(footerLayout) && zenSpace.getFooterSpace() != siteMasterSpace) {
			BravelixThemeSettings.setFooterPage(getMigratingSpace(), footerLayout);
		}
		String menu = newLayouts.get("Menu");
		if (TextUtils.stringSet(menu) && zenSpace.getMenuSpace() != siteMasterSpace) {
			BravelixThemeSettings.setMenuPage(getMigratingSpace(), menu);
		}
		String banner = newLayouts.get("Banner");
		if (TextUtils.stringSet(banner) && zenSpace.getAdminNoticeSpace() != siteMasterSpace) {
			BravelixThemeSettings.setBannerPage(getMigratingSpace(), banner);
		}
		// Resets the PageWrapper cache once all settings are written.
		PageWrapper.resetCache();
	}

    /**
     * Returns true as soon as any zen-section has a non-empty column parameter, and false for a
     * page with no sections.
     */
    private Boolean hasColumns(AbstractPage abstractPage) throws Exception {
        String storageFormat = Migrator.getBodyAsString(abstractPage);
        List<MacroDefinition> zenSections = ZenMacros.extractZenSections(abstractPage, storageFormat);
        for (MacroDefinition zenSection : zenSections) {
            String columnParam = MacroParser.getStringParameter(zenSection, "column");
            if (BravelixString.isSet(columnParam)) {
                return true;
            }
        }
        return false;
    }
}
