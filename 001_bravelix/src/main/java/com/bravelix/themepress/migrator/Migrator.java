/*
 * Provides static entry points and helpers that move Zen theme pages and settings over to Theme
 * Press. Each bulk step gets its space keys from getWhiteListSpaceKeys and walks them in order,
 * logging STARTING and FINISHED banners. The key list is the DebugWhiteList output, narrowed by
 * the zenSpacesOnly flag. Page migration hands each space to ZenLayoutMigrator and merges the
 * status maps it returns. Three static flags are shared across the whole process, and while
 * auditing is set, the brand and theme steps return without changing anything. The helpers build
 * layout page titles, wrap content in zen-section macros, copy section parameters onto layout
 * macros, manage the migrator folder under the Confluence home and write the punch list page from
 * the audit and review logs.
 */
package com.bravelix.themepress.migrator;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.MacroParser;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.core.util.BravelixZipFile;
import com.bravelix.core.util.SafeId;
import com.bravelix.themepress.migrator.util.Logger;
import com.bravelix.themepress.model.SpaceWrapper;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.util.ThemePress;
import com.opensymphony.util.TextUtils;
import com.zenfoundation.core.Zen;
import com.zenfoundation.model.ZenPageSettings;
import com.zenfoundation.theme.settings.ZenThemeSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Migrator
	{
	public static final String MIGRATOR_ROOT = "migrator";
	public static final String MIGRATOR_MACROS_FOLDER = "macros";
	public static final String ZEN_ROOT = ".zen";
	public static final String ZEN_MASTER = ".zen.master";
	public static final String ZEN_BLOG_MASTER = ".zen.blog.master";
	public static final String ZEN_MENU = ".zen.menu";
	public static final String ZEN_HEADER = ".zen.header";
	public static final String ZEN_FOOTER = ".zen.footer";
	public static final String ZEN_BANNER = ".zen.admin.notice";
	public static final String ZEN_IMAGES = ".zen.images";
	public static final String MASTER_PARAM = "master";
	public static final String OTHER_MASTER_PAGE_PARAM = "user-other-page-as-master";
	public static final String OTHER_MASTER_TITLE_PARAM = "other-master-page-title";
	public static final String OWN_MASTER = "own-master";
	public static final String MICRO_MASTER_SHARED = "SHARED";
	public static final String MICRO_MASTER_OWN = "OWN";
	public static final String ONE_COLUMN_LAYOUT_PREFIX = "1column.";
	public static final String PX_SUFFIX = "px";
	public static final String POSITION_IGNORE = "ignore";
	public static final String MIGRATION_AUDIT_FILENAME = "zen-migration-audit";
	public static final String ORIG_LAYOUT_SUFFIX = ".ORIG";
	public static final int SPACEKEY_MAX_LENGTH = 255;

	public static final String PUNCH_LIST_PAGE_TITLE = "Zen Migrator Punch List";
	public static final String THEME_PRESS_THEME_KEY = "com.bravelix.themepress:theme-base";
	public static final String ZEN_THEME_KEY = "com.zenfoundation:zen-theme";

	/**
	 * When true, setBrandsToThemes and setThemeToThemePress return at once without changes.
	 */
	protected static boolean auditing;
	/**
	 * Only read and written through isInProgress and setInProgress here.
	 */
	protected static boolean inProgress;
	/**
	 * When true, getWhiteListSpaceKeys drops every key for which Zen.isZen is false.
	 */
	protected static boolean zenSpacesOnly;

	/**
	 * Makes sure the Theme Press default space exists before any space is processed. Keys with no
	 * matching space are skipped without a log entry, and spaceCount is only bumped for spaces
	 * that are found. For example, with keys [A, X, B] where X has no space, B is logged as 2/3.
	 * Status entries are merged with putAll, so a key returned by a later space overwrites the
	 * same key from an earlier one.
	 */
	public static Map<String, String> migratePagesOverridingMasters() throws Exception
		{
		getOrCreateThemePressDefaultSpace();
		Map<String, String> statusMap = new HashMap<String, String>();
		List<String> whiteListSpaceKeys = getWhiteListSpaceKeys("Migrating pages overriding zen master layouts");
		int spaceCount = 1;
		for (String spaceKey : whiteListSpaceKeys)
			{
			Space space = Confluence.getSpace(spaceKey);
			if (space == null) continue;

			Logger.newline();
			logStartingMessage("Migrating pages overriding zen master layouts for space " + spaceCount + "/"
					+ whiteListSpaceKeys.size() + " " + space.getName());
			ZenLayoutMigrator migrator = new ZenLayoutMigrator(spaceKey);
			statusMap.putAll(migrator.migratePagesOverridingMasters());
			logFinishedMessage("Migrating pages overriding zen master layouts for space " + spaceCount + "/"
					+ whiteListSpaceKeys.size() + " " + space.getName());
			++spaceCount;
			}
		logFinishedMessage("Migrating pages overriding zen master layouts");
		return statusMap;
		}

	/**
	 * Follows the same loop, skipping and counting as migratePagesOverridingMasters, but calls
	 * migrateZenLayouts for each space.
	 */
	public static Map<String, String> migrateZenPages() throws Exception
		{
		getOrCreateThemePressDefaultSpace();
		Map<String, String> statusMap = new HashMap<String, String>();
		List<String> whiteListSpaceKeys = getWhiteListSpaceKeys("Migrating .zen pages");
		int spaceCount = 1;
		for (String spaceKey : whiteListSpaceKeys)
			{
			Space space = Confluence.getSpace(spaceKey);
			if (space == null) continue;

			Logger.newline();
			logStartingMessage("Migrating .zen pages for space " + spaceCount + "/" + whiteListSpaceKeys.size() + " "
					+ space.getName());
			ZenLayoutMigrator migrator = new ZenLayoutMigrator(spaceKey);
			statusMap.putAll(migrator.migrateZenLayouts());
			logFinishedMessage("Migrating .zen pages for space " + spaceCount + "/" + whiteListSpaceKeys.size() + " "
					+ space.getName());
			++spaceCount;
			}

		logFinishedMessage("Migrating .zen pages");
		return statusMap;
		}

	public static void migrateZenSectionParametersToLayoutMacro(MacroDefinition zenSection,
			MacroDefinition layoutMacro, AbstractPage hostPage, AbstractPage rootPage) throws Exception
		{
		// section-name wins, and section-title is only read when section-name is unset.
		String sectionName = MacroParser.getStringParameter(zenSection, "section-name");
		if (!BravelixString.isSet(sectionName))
			{
			sectionName = MacroParser.getStringParameter(zenSection, "section-title");
			}
		if (TextUtils.stringSet(sectionName))
			{
			MacroParser.setParameter(layoutMacro, "name", sectionName, rootPage);
			}
		String background = MacroParser.getStringParameter(zenSection, "background");
		// Only the text true, in any letter case, clears the background. The explicit
		// background-color and background-image checks run afterwards, so a set value there
		// replaces transparent or none.
		if (TextUtils.stringSet(background) && background.equalsIgnoreCase("true"))
			{
			MacroParser.setParameter(layoutMacro, "background-color", "transparent", rootPage);
			MacroParser.setParameter(layoutMacro, "background-image", "none", rootPage);
			}
		String backgroundColor = MacroParser.getStringParameter(zenSection, "background-color");
		if (TextUtils.stringSet(backgroundColor))
			{
			MacroParser.setParameter(layoutMacro, "background-color", backgroundColor, rootPage);
			}

		String backgroundImage = MacroParser.getStringParameter(zenSection, "background-image");
		if (TextUtils.stringSet(backgroundImage))
			{
			MacroParser.setParameter(layoutMacro, "background-image", backgroundImage, rootPage);
			}

		String backgroundPosition = MacroParser.getStringParameter(zenSection, "background-position");
		if (TextUtils.stringSet(backgroundPosition))
			{
			MacroParser.setParameter(layoutMacro, "background-position", backgroundPosition, rootPage);
			}

		String backgroundRepeat = MacroParser.getStringParameter(zenSection, "background-repeat");
		if (TextUtils.stringSet(backgroundRepeat))
			{
			MacroParser.setParameter(layoutMacro, "background-repeat", backgroundRepeat, rootPage);
			}

		String border = MacroParser.getStringParameter(zenSection, "border");
		// Like background, only the text true, in any letter case, triggers this; any other value
		// leaves border untouched.
		if (TextUtils.stringSet(border) && border.equalsIgnoreCase("true"))
			{
			MacroParser.setParameter(layoutMacro, "border", "0", rootPage);
			}

		String height = MacroParser.getStringParameter(zenSection, "height");
		if (TextUtils.stringSet(height))
			{
			MacroParser.setParameter(layoutMacro, "height", height, rootPage);
			}
		}

	public static String ensureZenSectionInStorageFormat(String rawStorageFormat, AbstractPage hostPage)
			throws Exception
		{
		// Null or unset content is handed back unchanged.
		if (!BravelixString.isSet(rawStorageFormat)) return rawStorageFormat;

		List<MacroDefinition> zenSections = Zen.extractMacrosFromStorageFormat(hostPage, rawStorageFormat,
				"zen-section");
		// Content that already holds one or more zen-section macros is returned as is, so calling
		// this twice does not wrap twice.
		if (zenSections.size() > 0) return rawStorageFormat;

		// wrap the content in a new zen-section macro
		MacroBody body = new RichTextMacroBody(rawStorageFormat);
		String id = SafeId.safeId();
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		MacroDefinition zenSectionMacro = MacroDefinition.builder().withName("zen-section")
				.withMacroBody(body).withParameters(params).withStorageVersion("2").build();
		return MacroParser.macroAsStorageFormat(hostPage, zenSectionMacro);
		}

	/**
	 * Maps each well-known Zen master page title to a Bravelix page title, adding the space name as
	 * a suffix. For example, ".zen.menu" in a space named "Docs" gives ".bravelix.menu.Docs". Any
	 * title not listed falls back to ".bravelix.layout.other.".
	 */
	public static String generateArchitectPageTitle(Page zenMasterPage)
		{
		// Titles are compared with exact, case-sensitive equals, so a title such as .Zen.Master
		// does not match and falls through to the other name.
		String zenMasterTitle = zenMasterPage.getDisplayTitle();
		String spaceName = zenMasterPage.getSpace().getName();
		if (zenMasterTitle.equals(ZEN_MASTER))
			{
			return ".bravelix.layout." + spaceName;
			}
		if (zenMasterTitle.equals(ZEN_BLOG_MASTER))
			{
			return ".bravelix.layout.blog." + spaceName;
			}
		if (zenMasterTitle.equals(ZEN_MENU))
			{
			return ".bravelix.menu." + spaceName;
			}
		if (zenMasterTitle.equals(ZEN_HEADER))
			{
			return ".bravelix.header." + spaceName;
			}
		if (zenMasterTitle.equals(ZEN_FOOTER))
			{
			return ".bravelix.footer." + spaceName;
			}
		if (zenMasterTitle.equals(ZEN_BANNER))
			{
			return ".bravelix.banner." + spaceName;
			}
		return ".bravelix.layout.other." + spaceName;
		}

	public static String getBodyAsString(AbstractPage page)
		{
		// The body is taken after Confluence's XHTML service converts wiki markup to storage
		// format, so callers always get storage markup.
		AbstractPage copy = (AbstractPage) Confluence.getXhtmlContent().convertWikiBodyToStorage(page);
		return copy.getBodyAsString();
		}

	/**
	 * Shared micro masters keep a name tied to their page. Otherwise the name encodes the shown
	 * page parts. For example, breadcrumbs plus title at width 900 gives
	 * ".bravelix.layout.1column.BT.900px".
	 */
	public static String getMicroArchitectPageTitle(AbstractPage zenPage, ZenPageSettings microSettings,
			String oldStyle)
		{
		// oldStyle must not be null, because equals is called on it. Every value other than
		// SHARED, OWN included, builds the flag-based name below.
		if (oldStyle.equals(MICRO_MASTER_SHARED))
			{
			return ".bravelix.layout." + zenPage.getSpaceKey() + "." + zenPage.getTitle();
			}
		StringBuilder title = new StringBuilder(".bravelix.layout");
		title.append(".");
		title.append(ONE_COLUMN_LAYOUT_PREFIX);
		// Flags are appended in the fixed order B, T, M, L, C, so the same settings always give
		// the same name.
		if (microSettings.getShowBreadcrumbs())
			{
			title.append("B");
			}
		if (microSettings.getShowPageTitle())
			{
			title.append("T");
			}
		if (microSettings.getShowMetadata())
			{
			title.append("M");
			}
		if (microSettings.getShowLabels())
			{
			title.append("L");
			}
		if (microSettings.getShowComments())
			{
			title.append("C");
			}
		if (TextUtils.stringSet(microSettings.getCanvasWidth()))
			{
			title.append(".");
			title.append(microSettings.getCanvasWidth());
			title.append(PX_SUFFIX);
			}
		String rawLayoutName = title.toString();
		// With no flags and no width, the builder holds .bravelix.layout.1column. and the trailing
		// dot is cut off, giving .bravelix.layout.1column.
		if (rawLayoutName.endsWith("."))
			{
			rawLayoutName = rawLayoutName.substring(0, rawLayoutName.length() - 1);
			}
		return rawLayoutName;
		}

	public static File getMigratorHome() throws IOException
		{
		// The migrator folder is created under the Confluence home on each call if it is not
		// there, so callers can write into it straight away.
		File migratorFolder = new File(Confluence.getConfluenceHome(), MIGRATOR_ROOT);
		BravelixFile.ensurePathExists(migratorFolder);
		return migratorFolder;
		}

	public static File getMigratorHomeFile(String fileName) throws IOException
		{
		// Only the parent folder is ensured here; the returned file itself is not created.
		return new File(getMigratorHome(), fileName);
		}

	public static File getMigratorMacrosFolder() throws IOException
		{
		// resetMigratorMacrosFolder deletes this folder, and the next call here creates it again.
		File migratorMacrosFolder = new File(getMigratorHome(), MIGRATOR_MACROS_FOLDER);
		BravelixFile.ensurePathExists(migratorMacrosFolder);
		return migratorMacrosFolder;
		}

	public static SpaceWrapper getOrCreateThemePressDefaultSpace() throws Exception
		{
		Space space = ThemePress.getThemePressDefaultSpace();
		// setupDefaults runs only when no default space exists. The wrapper is fetched afterwards
		// in both cases, so callers always get the default space.
		if (space == null)
			{
			BravelixThemeSettings.setupDefaults();
			}

		return SpaceWrapper.getThemePressDefaultSpaceWrapper();
		}

	public static String getOtherMasterPageTitle(MacroDefinition zenMasterMacro) throws XhtmlException
		{
		return MacroParser.getStringParameter(zenMasterMacro, OTHER_MASTER_TITLE_PARAM);
		}

	public static Page getPunchListPage()
		{
		// The page is looked up by its fixed title in the default space, and createPunchList takes
		// a null result to mean no page exists yet.
		return Confluence.getPage(ThemePress.getThemePressDefaultSpace(), PUNCH_LIST_PAGE_TITLE);
		}

	/**
	 * The count covers every space in the site, not just the whitelisted ones.
	 */
	public static int getSiteWidePageCount()
		{
		int count = 0;
		List<Space> spaces = Confluence.getAllSpaces();
		for (Space space : spaces)
			{
			int next = Confluence.getPageCount(space);
			count = count + next;
			}
		return count;
		}

	public static int getSiteWideRestrictedPageCount()
		{
		int count = 0;
		List<Space> spaces = Confluence.getAllSpaces();
		for (Space space : spaces)
			{
			// The count is the number of pages per space that getPermissionPages returns, summed
			// over every space in the site.
			int next = Confluence.getPageManager().getPermissionPages(space).size();
			count = count + next;
			}
		return count;
		}

	public static List<String> getWhiteListSpaceKeys(String message) throws IOException
		{
		List<String> whiteListSpaceKeys = new ArrayList<String>();

		// The whitelist file is read again on every call, so each step sees any edits made between
		// steps. Order and duplicates are kept.
		List<String> spacesWhiteList = DebugWhiteList.getSpacesWhiteList();
		for (String spaceKey : spacesWhiteList)
			{
			if (isZenSpacesOnly() && !Zen.isZen(spaceKey)) continue;
			whiteListSpaceKeys.add(spaceKey);
			}
		// The starting banner is logged only after filtering, so a failed whitelist read logs no
		// STARTING line.
		logStartingMessage(message);
		return whiteListSpaceKeys;
		}

	public static MacroDefinition getZenMasterMacro(AbstractPage zenPage) throws XhtmlException
		{
		// If a page holds several zen-master macros, only the first one counts.
		return MacroParser.firstMacro(zenPage, "zen-master");
		}

	public static BravelixList<Space> getZenSpaces()
		{
		BravelixList<Space> zenSpaces = new BravelixList<Space>();
		// Unlike the migration steps, this ignores the whitelist and zenSpacesOnly and checks
		// every space in the site.
		List<Space> allSpaces = Confluence.getAllSpaces();

		for (Space space : allSpaces)
			{
			if (Zen.isZen(space))
				{
				zenSpaces.add(space);
				}
			}
		return zenSpaces;
		}

	public static boolean isAuditing()
		{
		return auditing;
		}

	public static void setAuditing(boolean _auditing)
		{
		auditing = _auditing;
		}

	public static boolean isInProgress()
		{
		return inProgress;
		}

	public static void setInProgress(boolean _inProgress)
		{
		inProgress = _inProgress;
		}

	public static boolean isZenSpacesOnly()
		{
		return zenSpacesOnly;
		}

	public static void setZenSpacesOnly(boolean _zenSpacesOnly)
		{
		zenSpacesOnly = _zenSpacesOnly;
		}

	public static void logFinishedMessage(String message)
		{
		Logger.info("---------------------  FINISHED (" + message + ") -------------------------");
		}

	public static void logMessage(String message)
		{
		Logger.info("--  " + message);
		}

	public static void logStartingMessage(String message)
		{
		Logger.info("---------------------  STARTING (" + message + ") -------------------------");
		}

	public static void renameDefaultLayouts() throws Exception
		{
		SpaceWrapper defaultSpaceWrapper = SpaceWrapper.getThemePressDefaultSpaceWrapper();
		Page architectPageFolder = defaultSpaceWrapper.getOrCreateArchitectPageRoot();
		List<Page> layouts = (List<Page>) (List) architectPageFolder.getChildren();
		for (Page page : layouts)
			{
			}
		}

	public static void resetMigratorMacrosFolder() throws IOException
		{
		File migratorMacrosFolder = getMigratorMacrosFolder();
		// The whole macros folder is removed. It is recreated lazily by the next
		// getMigratorMacrosFolder call.
		BravelixFile.removeFile(migratorMacrosFolder);
		}

	public static String sectionTab(List<MacroDefinition> zenSections)
		{
		// Returns the tab of the first section, in list order, whose tab parameter is set. It
		// returns null for an empty list or when no section has a tab.
		for (MacroDefinition zenSection : zenSections)
			{
			String tab = MacroParser.getStringParameter(zenSection, "tab");
			if (BravelixString.isSet(tab))
				{
				return tab;
				}
			}
		return null;
		}

	public static void setBrandToThemeInSpace(String spaceKey) throws IOException
		{
		Confluence.getSpace(spaceKey);
		SpaceWrapper spaceWrapper = SpaceWrapper.get(spaceKey);
		String themeNameSetting = spaceWrapper.getThemeNameSetting();
		// A space that already has its own theme name is left alone, so earlier manual choices
		// survive a rerun.
		if (BravelixString.isSet(themeNameSetting))
			{
			return;
			}
		String defaultThemeName = BravelixThemeSettings.getDefaultThemeName();
		ZenThemeSettings zenThemeSettings = ZenThemeSettings.getSettings(spaceKey);
		String brandName = zenThemeSettings.getBrandName();
		// Brands that match the default theme name are skipped, because the space would inherit
		// that theme anyway. For example, with default theme Acme, a space branded Acme is
		// skipped, while one branded Blue gets theme Blue.
		if (!BravelixString.isSet(brandName) || brandName.equals(defaultThemeName))
			{
			return;
			}
		if (BrandMigrator.isBuiltInBrand(brandName))
			{
			return;
			}
		logMessage("Setting theme on " + spaceKey + " to " + brandName);
		SpaceWrapper spaceWrapperForUpdate = SpaceWrapper.get(spaceKey);
		spaceWrapperForUpdate.setThemeName(brandName);
		}

	public static void setBrandsToThemes() throws IOException
		{
		if (isAuditing()) return;

		// The site default is set before the per-space loop, because setBrandToThemeInSpace
		// compares each space brand against the default theme name.
		ZenThemeSettings zenDefaultThemeSettings = ZenThemeSettings.getDefaultSettings();
		String brandName = zenDefaultThemeSettings.getBrandName();
		// Built-in brands never become the default theme name; only custom brand names are carried
		// over.
		if (BravelixString.isSet(brandName) && !BrandMigrator.isBuiltInBrand(brandName))
			{
			BravelixThemeSettings.setDefaultThemeName(brandName);
			}
		List<String> whiteListSpaceKeys = getWhiteListSpaceKeys("Setting themes to match brands");
		for (String spaceKey : whiteListSpaceKeys)
			{
			setBrandToThemeInSpace(spaceKey);
			}

		logFinishedMessage("Setting themes to match brands");
		}

	public static void setOverrides() throws IOException
		{
		// This runs even while auditing is set. Every whitelisted space gets all four override
		// flags written, true or false, so earlier values are replaced.
		List<String> whiteListSpaceKeys = getWhiteListSpaceKeys("Setting Theme Press space overrides");
		for (String spaceKey : whiteListSpaceKeys)
			{
			Space space = Confluence.getSpace(spaceKey);
			SpaceWrapper spaceWrapper = SpaceWrapper.get(space);
			// The layout override is turned on only when ZenThemeSettings reports a master space
			// for this space.
			if (ZenThemeSettings.getMasterSpace(space) != null)
				{
				logMessage("Setting space layout for space: " + spaceKey);
				spaceWrapper.setOverrideDefaultLayout(true);
				}
			else
				{
				spaceWrapper.setOverrideDefaultLayout(false);
				}

			// menu
			if (ZenThemeSettings.getMenuSpace(space) != null)
				{
				logMessage("Setting space menu for space: " + spaceKey);
				spaceWrapper.setOverrideDefaultMenu(true);
				}
			else
				{
				spaceWrapper.setOverrideDefaultMenu(false);
				}

			// header
			if (ZenThemeSettings.getHeaderSpace(space) != null)
				{
				logMessage("Setting space header for space: " + spaceKey);
				spaceWrapper.setOverrideDefaultHeader(true);
				}
			else
				{
				spaceWrapper.setOverrideDefaultHeader(false);
				}

			// footer
			if (ZenThemeSettings.getFooterSpace(space) != null)
				{
				logMessage("Setting space footer for space: " + spaceKey);
				spaceWrapper.setOverrideDefaultFooter(true);
				}
			else
				{
				spaceWrapper.setOverrideDefaultFooter(false);
				}
			}
		logFinishedMessage("Setting Theme Press space overrides");
		}

	public static void setThemeToThemePress() throws IOException
		{
		if (isAuditing()) return;

		// The site theme is switched first, then each space. Only the exact Zen theme key is
		// replaced, so spaces on any other theme are left alone.
		String siteThemeKey = Confluence.getSiteThemeKey();
		if ((ZEN_THEME_KEY).equals(siteThemeKey))
			{
			logMessage("Setting site Confluence theme to Theme Press.");
			Confluence.setSiteThemeKey(THEME_PRESS_THEME_KEY);
			}

		List<String> whiteListSpaceKeys = getWhiteListSpaceKeys("Setting space themes to Theme Press");
		for (String spaceKey : whiteListSpaceKeys)
			{
			Space space = Confluence.getSpace(spaceKey);
			String spaceThemeKey = Confluence.getSpaceThemeKey(space);
			// Spaces whose theme key differs from the Zen key, including a null key, keep their
			// current theme.
			if ((ZEN_THEME_KEY).equals(spaceThemeKey))
				{
				logMessage("Setting Confluence theme to Theme Press for space: " + spaceKey);
				Confluence.setSpaceThemeKey(space, THEME_PRESS_THEME_KEY);
				}
			}
		logFinishedMessage("Setting space themes to Theme Press");
		}

	public static File zipMigrationAudit() throws Exception
		{
		// The migrator home is copied to a temp folder, zipped, and the copy deleted. The zip
		// itself stays in the Confluence temp directory for the caller.
		File tempDestinationFolder = BravelixFile.getConfluenceTempDirectoryPath(MIGRATION_AUDIT_FILENAME);
		BravelixFile.copy(getMigratorHome(), tempDestinationFolder);
		File zipData = BravelixFile.getConfluenceTempDirectoryPath(MIGRATION_AUDIT_FILENAME + ".zip");
		BravelixZipFile.createZipFile(tempDestinationFolder, zipData);
		BravelixFile.removeFile(tempDestinationFolder);
		return zipData;
		}

	public static void createPunchList() throws Exception
		{
		StringBuilder punchList = new StringBuilder();
		// Audit log contents are inserted unescaped between the table tags, followed by a second
		// table built the same way from the review log.
		punchList.append("<table><tr><th>Time</th><th>Task</th><th>Page Link or Setting</th></tr>")
				.append(Logger.getLogFileContents(Logger.getAuditFile())).append("</table>");
		punchList.append(
				"<table><tr><th>Time</th><th>Review Task</th><th>Page Link or Setting</th></tr>")
				.append(Logger.getLogFileContents(Logger.getReviewFile())).append("</table>");

		Page punchListPage = getPunchListPage();

		// The page is built from the full logs each time. An existing page has its body replaced
		// with the comment Recreated punch list, rather than being appended to.
		if (punchListPage == null)
			{
			Confluence.createPage(ThemePress.getThemePressDefaultSpace(), PUNCH_LIST_PAGE_TITLE, punchList.toString(),
					false, null);
			}
		else
			{
			Confluence.savePage(punchListPage, punchList.toString(), "Recreated punch list", false);
			}
		}
	}
