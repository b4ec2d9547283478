/*
 * Wraps one Confluence page or blog post, held by id, to read and edit the content-layer,
 * content-column and content-block macros nested in its storage format, along with the layout
 * macro and metadata flags that steer theme rendering. Static get methods hand out wrappers from a
 * shared PageWrapperCache and create one on a miss. Almost every instance method goes through
 * getConfluencePage, which first runs initializeFromPage to pin the page version and load the
 * layout macro. Editing methods resolve the id "0" to the first element, wrapping the body in a
 * default layer when none exists. Lazily computed values are cached on the instance, so setters
 * reset the shared cache.
 */
package com.bravelix.themepress.model;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.query.TermQuery;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.MacroParser;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixApps;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixMobile;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.core.util.BravelixString;
import com.bravelix.core.util.CaseInsensitiveComparator;
import com.bravelix.core.util.SafeId;
import com.bravelix.themepress.cache.InstantPageCache;
import com.bravelix.themepress.extractor.TreeHopperRelationshipExtractor;
import com.bravelix.themepress.html.BravelixHTML;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.SpaceCategorySettings;
import com.bravelix.themepress.topictree.model.ContentSearch;
import com.bravelix.themepress.util.ThemePress;

import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Serializable: pageId, pageVersion, the modification time, layoutPageId, both layout wrappers and
 * the meta-property strings are kept across serialization, while the transient macro lists, the
 * label list and the initialized flag are rebuilt after deserialization.
 */
public class PageWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Macro names that structure a page: a layout macro carries display parameters, layers contain
	 * columns and columns contain blocks; lookups by id for blocks also accept deferred-loading
	 * blocks.
	 */
	public static final String LAYOUT_MACRO_KEY = "content-layout";
	public static final String LAYER_MACRO_KEY = "content-layer";
	public static final String COLUMN_MACRO_KEY = "content-column";
	public static final String BLOCK_MACRO_KEY = "content-block";
	public static final String EXCERPT_MACRO_KEY = "excerpt";
	/**
	 * Parameter set to "true" on macros copied from a layout page by columnsWhenMerged,
	 * appendLayoutMacroAsStorageFormat and renderMacros, and read back by isFromLayout.
	 */
	public static final String FROM_LAYOUT_KEY = "from-layout";
	public static final String DEFERRED_LOADING_BLOCK_MACRO_KEY = "deferred-loading-content-block";
	/**
	 * A tree-hopper macro names, in its page parameter ("KEY:Title", or a title
	 * in the page's own space), a page that navigation shows as a further child
	 * of the page holding the macro.
	 */
	public static final String TREE_HOPPER_MACRO_KEY = "tree-hopper";
	/**
	 * Parameter of a tree-hopper macro that getTreeHopperTargets reads and trims before resolving
	 * it to a page.
	 */
	public static final String TREE_HOPPER_PAGE_PARAM = "page";

	/**
	 * Metadata keys stored per page through Confluence.setMetaData and read back as booleans by
	 * the getters below; every setter for them resets the wrapper cache afterwards.
	 */
	public static final String RENDER_CONTEXT_KEY = "render-context";
	public static final String CACHE_RENDERED_PAGE_KEY = "cache-rendered-page";

	public static final String DO_NOT_ADD_FAKE_LAYER_KEY = "do-not-add-fake-layer";
	public static final String MULTI_LEVEL_MENU_KEY = "multi-level-menu";
	public static final String DO_NOT_CACHE_RENDERED_PAGE_KEY = "do-not-cache-rendered-page";
	public static final String DO_NOT_CONVERT_FOR_MOBILE_KEY = "do-not-convert-for-mobile";

	/**
	 * Parameter names on the layout macro, read through getLayoutMacroParameter and written
	 * together by setLayoutDisplayOptions, except the container width, which setContainerWidth
	 * writes on its own.
	 */
	public static final String CONTAINER_WIDTH = "container-width";
	public static final String BREADCRUMBS_DISPLAY = "breadcrumbs-display";
	public static final String METADATA_BANNER_DISPLAY = "metadata-banner-display";
	public static final String PAGE_TITLE_DISPLAY = "page-title-display";
	public static final String PAGE_INFO_DISPLAY = "page-info-display";
	public static final String LIKES_AND_LABELS_DISPLAY = "likes-and-labels-display";
	public static final String COMMENTS_DISPLAY = "comments-display";
	public static final String TOOLBAR_DISPLAY = "toolbar-display";
	public static final String SIDEBAR_DISPLAY = "sidebar-display";
	public static final String PRESENTATION_MODE_DISPLAY = "presentation-mode-display";
	public static final String AUTOMATIC_LAYOUT = "automatic-layout";
	public static final String IGNORE_SECTIONS = "ignore-sections";
	public static final String DEFER_LOADING_LABELS = "defer-loading-labels";

	public static final String ID_PARAM = "id";
	public static final String NAME_PARAM = "name";

	/**
	 * Values of the position parameter: calculateLayoutLayerMacros sorts layout layers into top,
	 * merge and bottom lists, treating a missing or unknown value as merge, and ignore drops a
	 * layer, column or block from the groupings.
	 */
	public static final String POSITION_PARAM = "position";
	public static final String POSITION_TOP = "top";
	public static final String POSITION_MERGE = "merge";
	public static final String POSITION_BOTTOM = "bottom";
	public static final String POSITION_IGNORE = "ignore";

	/**
	 * Display values for page elements; the display getters return one of these as the default
	 * only when no layout macro applies to the page.
	 */
	public static final String PAGE_ELEMENT_DISPLAY_HEADER = "header";
	public static final String PAGE_ELEMENT_DISPLAY_HIDE = "hide";
	public static final String PAGE_ELEMENT_DISPLAY_INTEGRATED = "integrated";
	public static final String PAGE_ELEMENT_DISPLAY_LAYER = "layer";

	public static final String WIDTH_PARAM = "width";
	public static final String ALTERNATE_STYLE = "alternate-style";
	public static final String MOBILE_HIDE = "mobile-hide";

	public static final String ARCHITECT_PAGE = "architect-page";

	public static final String MAIN_COLUMN_PARAM = "main-column";

	/**
	 * meta-properties="true" marks the block that metaPropertiesBlockContents renders; the two
	 * background image parameters are read from layers and blocks by metaPropertyImage when
	 * searching for a preview image.
	 */
	public static final String META_PROPERTIES_PARAM = "meta-properties";
	public static final String BACKGROUND_IMAGE_PARAM = "background-image";
	public static final String CONTAINER_BACKGROUND_IMAGE_PARAM = "container-background-image";

	/**
	 * Used twice by metaPropertyImage: as an attachment label that picks a preview image, and as a
	 * CSS class whose img descendants are skipped in the rendered page.
	 */
	public static final String RICH_LINK_LABEL = "rich-link";

	/**
	 * This is used when a page is allowed to override its layout.
	 */
	public static final String LAYOUT_OVERRIDE_KEY = "com.bravelix.themepress.layout.override";

	/**
	 * This is used as the metadata key holding the reference to the layout page.
	 */
	public static final String LAYOUT_PAGE_ID_KEY = "com.bravelix.themepress.layout.page.id";
	/**
	 * The only body of the innermost block of fakeLayerMacro; fakeLayerComponents splits the
	 * rendered fake layer at this marker.
	 */
	public static final String FAKE_LAYER_DELIM = ":::::";

	/**
	 * Id of the wrapped content; the constructors set nothing else, and all other state is loaded
	 * on demand.
	 */
	protected long pageId;
	/**
	 * Counts only together with non-zero page id and version (see isInitialized); updatePage
	 * clears it so the next access reloads the version and layout macro.
	 */
	protected transient boolean initialized;
	/**
	 * Version chosen for the current request in initializeFromPage; getConfluencePage returns this
	 * version rather than looking it up again.
	 */
	protected int pageVersion;

	/**
	 * Compared with the page's last modification time in isStale; changed only through
	 * setPageModificationTimeAtWrapperCreate.
	 */
	protected long pageModificationTimeAtWrapperCreate;
	/**
	 * Layout macro of the page's layout page, or of the page itself when it is its own layout;
	 * cleared and reloaded in initializeFromPage.
	 */
	protected transient MacroDefinition layoutMacro;
	/**
	 * Filled on the first getLayerMacros call and cleared in initializeFromPage, so it follows the
	 * version pinned there.
	 */
	protected transient List<MacroDefinition> layerMacros;
	/**
	 * Layout layers sorted by position for the desktop layout and its mobile-phone version; all
	 * six lists are built together on first use and initializeFromPage does not clear them.
	 */
	protected transient List<MacroDefinition> layoutLayerTopMacros;
	protected transient List<MacroDefinition> layoutLayerMergeMacros;
	protected transient List<MacroDefinition> layoutLayerBottomMacros;
	protected transient List<MacroDefinition> mobileLayoutLayerTopMacros;
	protected transient List<MacroDefinition> mobileLayoutLayerMergeMacros;
	protected transient List<MacroDefinition> mobileLayoutLayerBottomMacros;
	/**
	 * Filled once by getLabelsIncludingInherited; transient, so it is rebuilt after
	 * deserialization.
	 */
	protected transient BravelixList<String> labelsIncludingInherited;

	/**
	 * Id of the override layout page: null until getLayoutPageOverride has looked it up, empty
	 * when that lookup found none, and set back to null by initializeFromPage.
	 */
	protected String layoutPageId;

	/**
	 * Wrappers of the layout page and its mobile-phone version, looked up once and kept for the
	 * life of this wrapper, including across serialization.
	 */
	protected PageWrapper layoutPageWrapper;
	protected PageWrapper mobilePhoneLayoutPageWrapper;

	/**
	 * Marks a lazily computed string as not yet computed, so that a computed empty result is kept
	 * and not recomputed on every call.
	 */
	protected static final String NOT_SET = "PROPERTY_NOT_SET_PLACEHOLDER";
	protected String metaPropertiesBlockContents = NOT_SET;
	protected String blockParagraphText = NOT_SET;
	protected String metaPropertyDescription = NOT_SET;
	protected String metaPropertyImage = NOT_SET;
	protected String metaPropertyTitle = NOT_SET;
	protected String excerptMacroContents = NOT_SET;

	/**
	 * The cache may be null, so the static helpers below check it before each use.
	 */
	public static PageWrapperCache getPageWrapperCache() {
		return PageWrapperCacheAccessor.getPageWrapperCache();
	}

	/**
	 * Clears every cached wrapper; the setters call this because cached wrappers hold derived
	 * values such as layout pages and macro lists.
	 */
	public static void resetCache() {
		if (getPageWrapperCache() != null) {
			getPageWrapperCache().reset();
		}
	}

	/**
	 * Drops the wrapper of one page from the cache, doing nothing when no cache is available.
	 */
	public static void remove(AbstractPage abstractPage) {
		if (getPageWrapperCache() != null) {
			getPageWrapperCache().remove(abstractPage);
		}
	}

	/**
	 * Constructors are protected; callers obtain instances through get or getBypassingCache.
	 */
	protected PageWrapper(AbstractPage confluencePage) {
		super();
		setPageId(confluencePage.getId());
	}

	protected PageWrapper(String pageIdAsString) {
		super();
		metaPropertyImage = NOT_SET;
		setPageId(Long.parseLong(pageIdAsString));
	}

	/**
	 * False both when the page flag is off and when no wrapper can be had, that is for a null page
	 * or a missing cache.
	 */
	public static boolean cacheRenderedPage(AbstractPage abstractPage) {
		PageWrapper pageWrapper = PageWrapper.get(abstractPage);
		return pageWrapper == null ? false
				: pageWrapper.getCacheRenderedPage();
	}

	/**
	 * Returns null for a null page or missing cache; otherwise a cached wrapper, or a new one that
	 * is stored before being returned so later calls share it.
	 */
	public static PageWrapper get(AbstractPage abstractPage) {
		if ((abstractPage == null) || (getPageWrapperCache() == null)) {
			return null;
		}
		PageWrapper pageWrapper = getPageWrapperCache().getPageWrapper(
				abstractPage);
		if (pageWrapper == null) {
			pageWrapper = new PageWrapper(abstractPage);
			getPageWrapperCache().put(abstractPage, pageWrapper);
		}
		return pageWrapper;
	}

	/**
	 * A fresh wrapper that is not stored in the cache, so the state it loads lazily is not shared
	 * with other callers.
	 */
	public static PageWrapper getBypassingCache(AbstractPage confluencePage) {
		return (confluencePage == null) ? null : new PageWrapper(confluencePage);
	}

	/**
	 * Pass in the pageId of the confluence page. In some cases, like if it is
	 * retrieved via macro parameter, and you do not have the object without a
	 * lookup.
	 */
	public static PageWrapper get(String pageIdAsString) {
		// Resolves the id through Confluence and then goes through the cached get, so an id that
		// finds no content yields null.
		return PageWrapper.get(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	/**
	 * These static helpers return null or false when no wrapper is available and otherwise
	 * delegate to the instance method of the same name.
	 */
	public static Page getLayout(AbstractPage abstractPage) {
		PageWrapper pageWrapper = PageWrapper.get(abstractPage);
		return pageWrapper == null ? null : pageWrapper.getLayoutPage();
	}

	public static Page getMobilePhoneVersion(AbstractPage aPage) {
		PageWrapper pageWrapper = PageWrapper.get(aPage);
		return pageWrapper == null ? null : pageWrapper
				.getMobilePhoneVersion();
	}

	public static boolean isUsingFrame(AbstractPage abstractPage) {
		PageWrapper pageWrapper = PageWrapper.get(abstractPage);
		return (pageWrapper == null) ? false : pageWrapper.isUsingFrame();
	}

	/**
	 * Converts the macro to storage format first, so the copy returned carries fresh ids on the
	 * macro itself and on every layer, column and block inside it.
	 */
	public static String refreshIds(AbstractPage abstractPage,
			MacroDefinition macro) throws Exception {
		return refreshIds(abstractPage,
				MacroParser.macroAsStorageFormat(abstractPage, macro));
	}

	public static String refreshIds(AbstractPage abstractPage,
			String storageFormat) throws Exception {
		// One pass per macro kind in a fixed order: layers, then columns, then blocks, then
		// deferred-loading blocks; each pass works on the text returned by the one before.
		storageFormat = refreshIds(abstractPage, storageFormat, LAYER_MACRO_KEY);
		storageFormat = refreshIds(abstractPage, storageFormat,
				COLUMN_MACRO_KEY);
		storageFormat = refreshIds(abstractPage, storageFormat, BLOCK_MACRO_KEY);
		storageFormat = refreshIds(abstractPage, storageFormat,
				DEFERRED_LOADING_BLOCK_MACRO_KEY);
		return storageFormat;
	}

	public static String refreshIds(AbstractPage abstractPage,
			String storageFormat, String macroName) throws Exception {
		// Each matching macro is cloned, given a newly generated id and swapped into the string,
		// which is reassigned so that later replacements see the earlier ones.
		for (MacroDefinition macro : MacroParser.extractMacrosFromStorageFormat(
				abstractPage, storageFormat, macroName)) {
			MacroDefinition newMacro = MacroParser.clone(macro);
			MacroParser.setParameter(newMacro, ID_PARAM, safeId(abstractPage),
					abstractPage);
			storageFormat = MacroParser.replaceMacroInStorageFormat(
					abstractPage, storageFormat, macro, newMacro);
		}
		return storageFormat;
	}

	/**
	 * Ids come from SafeId.globalSafeId with an empty prefix and the page.
	 */
	protected static String safeId(AbstractPage abstractPage) {
		return SafeId.globalSafeId("", abstractPage);
	}

	/**
	 * Add a block above or below a block on a page.
	 * 
	 * @return the id of the new block
	 */
	public String addBlock(String relativeToBlockId, boolean before)
			throws Exception {
		// The returned id is the one on the composed macro, which is the same macro that addBlock
		// inserts.
		MacroDefinition newBlock = composeBlock();
		addBlock(newBlock, relativeToBlockId, before);
		return getId(newBlock);
	}

	/**
	 * Add a block above or below a block on a page.
	 */
	public void addBlock(MacroDefinition newBlock, String relativeToBlockId,
			boolean before) throws Exception {
		// The id "0" is turned into the first block's id, adding a default layer when the page has
		// none; a block id that is not found on a page without layers falls back to the first
		// block.
		relativeToBlockId = ensureBlock(relativeToBlockId);
		MacroDefinition relativeToBlock = block(relativeToBlockId);
		if ((relativeToBlock == null) && !hasLayerMacros()) {
			ensureLayer();
			relativeToBlock = blocks().get(0);
		}
		// Reached when the id names no block on a page that already has layers.
		if (relativeToBlock == null) {
			throw new Exception("Couldn't find block: " + relativeToBlockId
					+ " on page " + getConfluencePage());
		}
		// insertMacro works on the stored page, so the insertion is saved there and not through
		// updatePage.
		MacroParser.insertMacro(getConfluencePage(), newBlock,
				relativeToBlock, before);
	}

	/**
	 * Add blocks to the last column of the page. If the page has no layers, a
	 * default layer is added first and counts as one of the blocks.
	 */
	public String addBlocks(int blockCount) throws Exception {
		// For a page with no layers and blockCount 3, ensureLayer wraps the body in a layer
		// holding one block, and two new blocks are then appended to the last column.
		String lastBlockId = "0";
		if (!hasLayerMacros()) {
			ensureLayer();
			blockCount -= 1;
		}
		// The blocks go into the last column in the list returned by columns(); with no column at
		// all the method returns "0" and adds nothing.
		MacroDefinition lastColumn = new BravelixList<MacroDefinition>(columns())
				.last();
		if (lastColumn == null) {
			return lastBlockId;
		}
		return addBlocksToColumn(lastColumn, blockCount);
	}

	/**
	 * Add a block to the column.
	 */
	public String addBlockToColumn(String columnId) throws Exception {
		columnId = ensureColumn(columnId);
		MacroDefinition column = column(columnId);
		if (column == null) {
			throw new Exception("Couldn't find column: " + columnId + " on page " + getConfluencePage());
		}
		return addBlocksToColumn(column, 1);
	}

	/**
	 * Add blocks to the column.
	 */
	public String addBlocksToColumn(MacroDefinition column, int blockCount)
			throws Exception {
		String lastBlockId = "0";
		if (column == null) {
			return lastBlockId;
		}
		// The column is cloned, the new blocks are appended after its existing body, and the
		// column is replaced in a single save; for blockCount 2 the id of the second new block is
		// returned, and for zero or less "0" is.
		MacroDefinition newColumn = MacroParser.clone(column);
		StringBuilder newColumnContent = new StringBuilder();
		newColumnContent.append(newColumn.getBodyText());
		for (; blockCount > 0; blockCount--) {
			MacroDefinition block = composeBlock();
			newColumnContent.append(MacroParser.macroAsStorageFormat(
					getConfluencePage(), block));
			lastBlockId = getId(block);
		}
		MacroParser.setBody(newColumn, newColumnContent.toString());
		MacroParser.replaceMacro(getConfluencePage(), column, newColumn,
				"block added", false);
		return lastBlockId;
	}

	/**
	 * Add a column before or after a column on a page.
	 * 
	 * @return the id of the new column
	 */
	public String addColumn(String relativeToColumnId, boolean before)
			throws Exception {
		// The returned id is the one on the composed macro that addColumn inserts.
		MacroDefinition newColumn = composeColumn();
		addColumn(newColumn, relativeToColumnId, before);
		return getId(newColumn);
	}

	/**
	 * Add a column before or after a column on a page.
	 */
	public void addColumn(MacroDefinition newColumn, String relativeToColumnId,
			boolean before) throws Exception {
		// Unlike addBlock, this edits the body string so that the insertion and the width
		// rebalance are saved together in one version by updatePage.
		relativeToColumnId = ensureColumn(relativeToColumnId);
		MacroDefinition relativeToColumn = column(relativeToColumnId);
		if ((relativeToColumn == null) && !hasLayerMacros()) {
			ensureLayer();
			relativeToColumn = columns().get(0);
		}
		if (relativeToColumn == null) {
			throw new Exception("Couldn't find column: " + relativeToColumnId
					+ " on page " + getConfluencePage());
		}
		String newBody = Confluence.getBodyAsString(getConfluencePage());
		newBody = MacroParser.insertMacroIntoStorageFormat(getConfluencePage(),
				newBody, newColumn, relativeToColumn, before);
		// Rebalancing keeps the widths of each layer at 100%: two 50% columns plus an unsized new
		// one give 50, 50 and 50 (smallest width), total 150, each scaled by 100/150 to about
		// 33.33%.
		newBody = rebalanceColumnsFromStorageFormat(newBody);
		updatePage(newBody, "column added", false);
	}

	/**
	 * Add column to the source layer.
	 */
	public String addColumnToLayer(String layerId) throws Exception {
		// "0" becomes the first layer's id, adding a default layer first when the page has none.
		layerId = ensureLayer(layerId);
		MacroDefinition layer = layer(layerId);
		if (layer == null) {
			throw new Exception("Couldn't find layer: " + layerId + " on page " + getConfluencePage());
		}
		MacroDefinition newLayer = MacroParser.clone(layer);
		MacroDefinition column = composeColumn();
		// The new column goes at the end of the layer body, and only that body is rebalanced
		// before the layer is replaced in one save.
		String newBody = newLayer.getBodyText()
				+ MacroParser.macroAsStorageFormat(getConfluencePage(), column);
		newBody = rebalanceColumnsFromStorageFormat(newBody);
		MacroParser.setBody(newLayer, newBody);
		MacroParser.replaceMacro(getConfluencePage(), layer, newLayer,
				"column added", false);

		return getId(column);
	}

	/**
	 * Add a layer above or below a layer on a page.
	 * 
	 * @return the id of the new layer
	 */
	public String addLayer(String relativeToLayerId, String layerType,
			boolean before) throws Exception {
		// layerType names the default contents used, so different layer kinds start from different
		// markup.
		MacroDefinition newLayer = composeLayer(layerType);
		addLayer(newLayer, relativeToLayerId, before);
		return getId(newLayer);
	}

	/**
	 * Add a layer above or below a layer on a page.
	 */
	public void addLayer(MacroDefinition newLayer, String relativeToLayerId,
			boolean before) throws Exception {
		// An unknown layer id falls back to the last layer on the page, and a page with no layers
		// gets a default layer first, so the new layer goes next to it.
		relativeToLayerId = ensureLayer(relativeToLayerId);
		MacroDefinition relativeToLayer = layer(relativeToLayerId);
		if (relativeToLayer == null) {
			relativeToLayer = MacroParser.lastMacro(getConfluencePage(),
					LAYER_MACRO_KEY);
		}
		if (relativeToLayer == null) {
			ensureLayer();
			relativeToLayer = MacroParser.lastMacro(getConfluencePage(),
					LAYER_MACRO_KEY);
		}
		MacroParser.insertMacro(getConfluencePage(), newLayer,
				relativeToLayer, before);
	}

	/**
	 * The block on the page with the id.
	 */
	public MacroDefinition block(String id) throws XhtmlException {
		// Falls back to deferred-loading blocks with the same id, so either kind can be addressed
		// here.
		return contentMacro(BLOCK_MACRO_KEY, id);
	}

	/**
	 * The block in the storage format with the id.
	 */
	public MacroDefinition blockFromStorageFormat(String storageFormat,
			String id) throws XhtmlException {
		MacroDefinition block = contentMacroFromStorageFormat(storageFormat,
				BLOCK_MACRO_KEY, id);
		return block;
	}

	/**
	 * The ids of the blocks on the page.
	 */
	public List<String> blockIds() throws XhtmlException {
		List<String> blocks = new ArrayList<String>();
		for (MacroDefinition block : blocks()) {
			blocks.add(getId(block));
		}
		return blocks;
	}

	/**
	 * The name of the block on the page with the id.
	 */
	public String blockName(String blockId) throws XhtmlException {
		MacroDefinition block = block(blockId);
		return (block == null) ? null : getName(block);
	}

	/**
	 * The blocks in the page, including deferred loading blocks.
	 */
	public List<MacroDefinition> blocks() throws XhtmlException {
		// All content-block macros come before all deferred-loading blocks in the result, whatever
		// their order on the page, so index 0 is the first plain block when there is one.
		return blocksFromStorageFormat(Confluence
				.getBodyAsString(getConfluencePage()));
	}

	/**
	 * The blocks in the page. If there are no blocks, one is composed from the
	 * page body and returned in the list.
	 */
	public List<MacroDefinition> blocksForced() throws Exception {
		// The composed block is not saved and carries the whole body; composeBlockMacro throws
		// when the page has layers, so a page with layers but no blocks ends in an exception here.
		List<MacroDefinition> blocks = blocks();
		if (blocks.isEmpty()) {
			blocks.add(composeBlockMacro());
		}
		return blocks;
	}

	/**
	 * The blocks in the storage format.
	 */
	public List<MacroDefinition> blocksFromStorageFormat(String storageFormat)
			throws XhtmlException {
		List<MacroDefinition> blocks = contentMacrosFromStorageFormat(
				storageFormat, BLOCK_MACRO_KEY);
		blocks.addAll(contentMacrosFromStorageFormat(storageFormat,
				DEFERRED_LOADING_BLOCK_MACRO_KEY));
		return blocks;
	}

	/**
	 * The page's blocks (its sections) with the names, or all of them when no name is given, each
	 * rendered for the page, only its body when withoutBlocks; none when the reader may not read
	 * the page.
	 */
	public List<String> renderBlocks(List<String> names, boolean withoutBlocks)
			throws Exception {
		List<String> rendered = new ArrayList<String>();
		// A reader without read permission gets an empty list, not an error.
		if (!Confluence.canRead(getConfluencePage()))
			return rendered;
		for (MacroDefinition block : blocksForced()) {
			// An empty names list selects every block; otherwise a block is kept when its name
			// parameter is in the list.
			if (names.isEmpty() || names.contains(getName(block))) {
				// The macro objects were parsed from the body string, so renaming them changes
				// only what is rendered, not the stored page; the block then renders under the
				// rendered-content-block macro name.
				MacroParser.setName(block, "rendered-content-block");
				// withoutBlocks renders just the block's body, so the output holds no markup from
				// the block macro itself.
				rendered.add(withoutBlocks ? Confluence.render(
						block.getBodyText(), getConfluencePage()) : Confluence
						.render(block, getConfluencePage()));
			}
		}
		return rendered;
	}

	/**
	 * Both platforms are computed together, so the null check in any of the three layout layer
	 * getters fills all six lists.
	 */
	protected void calculateAllLayoutLayerMacros() {
		calculateDesktopLayoutLayerMacros();
		calculateMobileLayoutLayerMacros();
	}

	protected void calculateDesktopLayoutLayerMacros() {
		// The lists are replaced with empty ones first, so a page with no layout ends up with
		// empty lists rather than nulls.
		layoutLayerTopMacros = new ArrayList<MacroDefinition>();
		layoutLayerMergeMacros = new ArrayList<MacroDefinition>();
		layoutLayerBottomMacros = new ArrayList<MacroDefinition>();
		PageWrapper layoutWrapper = getLayoutPageWrapper();
		if (layoutWrapper == null) {
			return;
		}
		List<MacroDefinition> layoutLayers = layoutWrapper.getLayerMacros();
		calculateLayoutLayerMacros(layoutLayers, layoutLayerTopMacros,
				layoutLayerMergeMacros, layoutLayerBottomMacros);
	}

	protected void calculateLayoutLayerMacros(
			List<MacroDefinition> layerMacros,
			List<MacroDefinition> topMacros, List<MacroDefinition> mergeMacros,
			List<MacroDefinition> bottomMacros) {
		// For layout layers positioned top, ignore, none and bottom, the result is top [first],
		// merge [third], bottom [fourth]; the ignored layer is not copied.
		for (MacroDefinition layoutLayer : layerMacros) {
			String position = MacroParser.getStringParameter(layoutLayer,
					POSITION_PARAM);
			if (POSITION_IGNORE.equals(position)) {
				continue;
			}
			// Each kept layer is cloned with its attachment references pointed at the layout page,
			// so images stored there still resolve when the layer is shown on another page.
			MacroDefinition fixedLayer = fixArchitectLayer(layoutLayer);
			if (POSITION_TOP.equals(position)) {
				topMacros.add(fixedLayer);
			} else if (POSITION_BOTTOM.equals(position)) {
				bottomMacros.add(fixedLayer);
			} else {
				mergeMacros.add(fixedLayer);
			}
		}
	}

	protected void calculateMobileLayoutLayerMacros() {
		mobileLayoutLayerTopMacros = new ArrayList<MacroDefinition>();
		mobileLayoutLayerMergeMacros = new ArrayList<MacroDefinition>();
		mobileLayoutLayerBottomMacros = new ArrayList<MacroDefinition>();
		// Without a mobile-phone layout the mobile lists stay empty, and the getters then hand out
		// the desktop lists instead.
		if (!hasMobilePhoneLayout()) {
			return;
		}
		List<MacroDefinition> layoutLayers = getMobilePhoneLayoutPageWrapper()
				.getLayerMacros();
		calculateLayoutLayerMacros(layoutLayers, mobileLayoutLayerTopMacros,
				mobileLayoutLayerMergeMacros, mobileLayoutLayerBottomMacros);
	}

	/**
	 * The column on the page with the id.
	 */
	public MacroDefinition column(String id) throws XhtmlException {
		return contentMacro(COLUMN_MACRO_KEY, id);
	}

	/**
	 * An unset id matches nothing; otherwise the first macro in list order whose id parameter
	 * equals it is returned.
	 */
	public MacroDefinition macroWithId(String id,
			List<MacroDefinition> macros) {
		if (!BravelixString.isSet(id)) {
			return null;
		}
		for (MacroDefinition macro : macros) {
			if (id.equals(getId(macro))) {
				return macro;
			}
		}
		return null;
	}

	/**
	 * The column in the storage format with the id.
	 */
	public MacroDefinition columnFromStorageFormat(String storageFormat,
			String id) throws XhtmlException {
		return contentMacroFromStorageFormat(storageFormat, COLUMN_MACRO_KEY,
				id);
	}

	/**
	 * The width of the column.
	 */
	public float columnWidth(MacroDefinition columnMacro) {
		// Widths are percentages of the layer; rebalanceColumns treats a parsed width of 0.001 or
		// less as unsized.
		String widthString = MacroParser.getStringParameter(columnMacro,
				WIDTH_PARAM);
		return BravelixNumber.parseFloat(widthString);
	}

	/**
	 * The columns in the page.
	 */
	public List<MacroDefinition> columns() throws XhtmlException {
		return contentMacros(COLUMN_MACRO_KEY);
	}

	/**
	 * The columns in the storage format.
	 */
	public List<MacroDefinition> columnsFromStorageFormat(String storageFormat)
			throws XhtmlException {
		return contentMacrosFromStorageFormat(storageFormat, COLUMN_MACRO_KEY);
	}

	/**
	 * A block built from the default block contents, with fresh ids from composePageElement.
	 */
	public MacroDefinition composeBlock() throws Exception {
		return composePageElement("block");
	}

	/**
	 * A new block whose body is the current storage format of the page.
	 */
	public MacroDefinition composeBlockMacro() throws Exception {
		// Wrapping the whole body in one block is only meant for pages without layers, since
		// existing layers would otherwise end up inside a block.
		if (hasLayerMacros()) {
			throw new XhtmlException(
					"Compose block called on page that already has layers: "
							+ getConfluencePage());
		}
		return composeBlockMacro(Confluence.getBodyAsString(getConfluencePage()));
	}

	/**
	 * At this point the body is set to the storage format passed in.
	 */
	public MacroDefinition composeBlockMacro(String storageFormat)
			throws Exception {
		// Gets a newly generated id; the body is stored exactly as given, and the macro is not
		// placed on the page here.
		MacroDefinition newBlockMacro = MacroParser
				.createMacroDefinition(BLOCK_MACRO_KEY);
		MacroParser.setParameter(newBlockMacro, ID_PARAM, safeId(),
				getConfluencePage());
		MacroParser.setBody(newBlockMacro, storageFormat);
		return newBlockMacro;
	}

	public MacroDefinition composeColumn() throws Exception {
		return composePageElement("column");
	}

	/**
	 * At this point the body is set to the storage format passed in.
	 */
	public MacroDefinition composeColumnMacro(String storageFormat)
			throws Exception {
		MacroDefinition newColumnMacro = MacroParser
				.createMacroDefinition(COLUMN_MACRO_KEY);
		MacroParser.setParameter(newColumnMacro, ID_PARAM, safeId(),
				getConfluencePage());
		MacroParser.setBody(newColumnMacro, storageFormat);
		return newColumnMacro;
	}

	public MacroDefinition composeDefaultLayer() throws Exception {
		// Builds from the inside out: a block around the current body, a column around the block's
		// storage format, a layer around the column; the layer's id is then set to newLayerId,
		// replacing the one composeLayerMacro gave it, and nothing is saved here.
		String newLayerId = safeId();
		MacroDefinition newBlockMacro = composeBlockMacro();
		MacroDefinition newColumnMacro = composeColumnMacro(Confluence
				.macroToStorageFormat(newBlockMacro, getConfluencePage()));
		MacroDefinition newLayerMacro = composeLayerMacro(Confluence
				.macroToStorageFormat(newColumnMacro, getConfluencePage()));
		MacroParser.setParameter(newLayerMacro, ID_PARAM, newLayerId,
				getConfluencePage());
		return newLayerMacro;
	}

	public MacroDefinition composeLayer(String layerType) throws Exception {
		return composePageElement("layer", layerType);
	}

	/**
	 * At this point the body is set to the storage format passed in.
	 */
	public MacroDefinition composeLayerMacro(String storageFormat)
			throws Exception {
		MacroDefinition newLayerMacro = MacroParser
				.createMacroDefinition(LAYER_MACRO_KEY);
		MacroParser.setParameter(newLayerMacro, ID_PARAM, safeId(),
				getConfluencePage());
		MacroParser.setBody(newLayerMacro, storageFormat);
		return newLayerMacro;
	}

	/**
	 * Composes a new page element (block, column, or layer) from its default
	 * contents, with fresh ids.
	 */
	public MacroDefinition composePageElement(String type) throws Exception {
		return composePageElement(type, type);
	}

	/**
	 * Composes a new page element (block, column, or layer) from the default
	 * contents named by filename, with fresh ids.
	 */
	public MacroDefinition composePageElement(String type, String filename)
			throws Exception {
		// The default wiki markup named by filename is converted to storage format and its ids are
		// renewed, then the first macro named "content-" + type is taken; for type "column" that
		// is content-column, and get(0) throws when the defaults contain none.
		String wikiMarkup = BravelixPageElementDefaults
				.getDefaultPageContents(filename);
		String renderedContent = Confluence.migrateWikiMarkupToStorage(
				wikiMarkup, getConfluencePage());
		renderedContent = refreshIds(getConfluencePage(), renderedContent);
		List<MacroDefinition> elements = contentMacrosFromStorageFormat(
				renderedContent, "content-" + type);
		return elements.get(0);
	}

	/**
	 * The macro on the page with the id of the macro name passed in.
	 */
	public MacroDefinition contentMacro(String macroName, String id)
			throws XhtmlException {
		// Without a page the lookup returns null; the match is on the "id" parameter of the first
		// macro with the given name.
		if (!hasConfluencePage()) {
			return null;
		}
		MacroDefinition macro = MacroParser.firstMacro(getConfluencePage(),
				macroName, "id", id);
		if ((macro == null) && BLOCK_MACRO_KEY.equals(macroName)) {
			macro = MacroParser.firstMacro(getConfluencePage(),
					DEFERRED_LOADING_BLOCK_MACRO_KEY, "id", id);
		}
		return macro;
	}

	/**
	 * The macro in the storage format with the id of the macro name passed in.
	 */
	public MacroDefinition contentMacroFromStorageFormat(
			String storageFormat, String macroName, String id)
			throws XhtmlException {
		// Same lookup as contentMacro, but against the storage format passed in; the page only
		// supplies context for parsing.
		if (!hasConfluencePage()) {
			return null;
		}
		MacroDefinition macro = MacroParser.firstMacroFromStorageFormat(
				getConfluencePage(), storageFormat, macroName, "id", id);
		if ((macro == null) && BLOCK_MACRO_KEY.equals(macroName)) {
			macro = MacroParser.firstMacroFromStorageFormat(
					getConfluencePage(), storageFormat,
					DEFERRED_LOADING_BLOCK_MACRO_KEY, "id", id);
		}
		return macro;
	}

	/**
	 * A list of the macros in the page.
	 */
	public List<MacroDefinition> contentMacros(String macroName)
			throws XhtmlException {
		// Without a page a new empty list is returned, so callers may add to the result either
		// way.
		if (!hasConfluencePage()) {
			return new ArrayList<MacroDefinition>();
		}
		return MacroParser.extractMacros(getConfluencePage(), macroName);
	}

	/**
	 * A list of the macros in the storage format.
	 */
	public List<MacroDefinition> contentMacrosFromStorageFormat(
			String storageFormat, String macroName) throws XhtmlException {
		if (!hasConfluencePage()) {
			return new ArrayList<MacroDefinition>();
		}
		return MacroParser.extractMacrosFromStorageFormat(getConfluencePage(),
				storageFormat, macroName);
	}

	/**
	 * The part of the architect page title after its third dot, or "Default"
	 * when there is none.
	 */
	public String displayableArchitectPageTitle() {
		// For a title "a.b.c.Blue" the three cuts leave "Blue"; "a.b.c" has no dot left after two
		// cuts and gives "Default", and a title with no dots gives "Default" too.
		if (!hasConfluencePage()) {
			return "";
		}
		getConfluencePage().getDisplayTitle();
		String trimmedPageTitle = getConfluencePage().getDisplayTitle();
		int nextDotIndex = trimmedPageTitle.indexOf(".");
		if (nextDotIndex >= 0) {
			trimmedPageTitle = trimmedPageTitle.substring(nextDotIndex + 1,
					trimmedPageTitle.length());
		}
		nextDotIndex = trimmedPageTitle.indexOf(".");
		if (nextDotIndex >= 0) {
			trimmedPageTitle = trimmedPageTitle.substring(nextDotIndex + 1,
					trimmedPageTitle.length());
		}
		nextDotIndex = trimmedPageTitle.indexOf(".");
		if (nextDotIndex >= 0) {
			return trimmedPageTitle.substring(nextDotIndex + 1,
					trimmedPageTitle.length());
		} else {
			return "Default";
		}
	}

	/**
	 * Duplicate a block on the page.
	 * 
	 * @return the id of the new block
	 */
	public String duplicateBlock(String relativeToBlockId) throws Exception {
		// "0" resolves to the first block, adding a default layer when needed, before the block is
		// looked up.
		relativeToBlockId = ensureBlock(relativeToBlockId);
		MacroDefinition relativeToBlock = block(relativeToBlockId);
		if (relativeToBlock == null) {
			throw new Exception("Couldn't find block: " + relativeToBlockId
					+ " on page " + getConfluencePage());
		}
		// The copy and every element inside it get fresh ids, so the original and the copy stay
		// separately addressable; get(0) takes the first block found in the copy, and it is
		// inserted after the original.
		String storageFormat = refreshIds(getConfluencePage(),
				relativeToBlock);
		List<MacroDefinition> newBlocks = blocksFromStorageFormat(storageFormat);
		MacroDefinition newBlock = newBlocks.get(0);
		addBlock(newBlock, relativeToBlockId, false);
		return getId(newBlock);
	}

	/**
	 * Duplicate a column on the page.
	 * 
	 * @return the id of the new column
	 */
	public String duplicateColumn(String relativeToColumnId) throws Exception {
		// Columns are copied in the same way as blocks, and addColumn then rebalances the widths
		// of the layer that now holds the copy.
		relativeToColumnId = ensureColumn(relativeToColumnId);
		MacroDefinition relativeToColumn = column(relativeToColumnId);
		if (relativeToColumn == null) {
			throw new Exception("Couldn't find column: " + relativeToColumnId
					+ " on page " + getConfluencePage());
		}
		String storageFormat = refreshIds(getConfluencePage(),
				relativeToColumn);
		List<MacroDefinition> newColumns = columnsFromStorageFormat(storageFormat);
		MacroDefinition newColumn = newColumns.get(0);
		addColumn(newColumn, relativeToColumnId, false);
		return getId(newColumn);
	}

	/**
	 * Duplicate a layer on the page.
	 * 
	 * @return the id of the new layer
	 */
	public String duplicateLayer(String relativeToLayerId) throws Exception {
		// Layers are copied in the same way as blocks; addLayer inserts the copy after the
		// original.
		relativeToLayerId = ensureLayer(relativeToLayerId);
		MacroDefinition relativeToLayer = layer(relativeToLayerId);
		if (relativeToLayer == null) {
			throw new Exception("Couldn't find layer: " + relativeToLayerId
					+ " on page " + getConfluencePage());
		}
		String storageFormat = refreshIds(getConfluencePage(),
				relativeToLayer);
		List<MacroDefinition> newLayers = layersFromStorageFormat(storageFormat);
		MacroDefinition newLayer = newLayers.get(0);
		addLayer(newLayer, relativeToLayerId, false);
		return getId(newLayer);
	}

	/**
	 * Makes sure that we have a block, which may involve adding one if there
	 * are no block ids.
	 */
	public String ensureBlock(String blockId) throws Exception {
		// Only "0" triggers any work; any other id is returned unchanged, even when no block has
		// it.
		if (!"0".equals(blockId)) {
			return blockId;
		}

		// page has no blocks -- add one
		ensureLayer();
		// After ensureLayer, a page that had no layers has the default layer whose first block
		// wraps the former body.
		return getId(blocks().get(0));
	}

	/**
	 * Ensure that there is a column, which may involve adding one first.
	 */
	public String ensureColumn(String columnId) throws Exception {
		if (!"0".equals(columnId)) {
			return columnId;
		}
		// page has no columns -- add one
		ensureLayer();
		return getId(columns().get(0));
	}

	/**
	 * Ensure that the page has a layer, which may involve adding a default
	 * layer macro.
	 */
	public String ensureLayer() throws Exception {
		return ensureLayer(null);
	}

	/**
	 * Ensure that the page has a layer, which may involve adding a default
	 * layer macro.
	 */
	public String ensureLayer(String existingLayerId) throws Exception {
		// Grid pages are never given layers; "-1" names no element, so callers such as removeLayer
		// find nothing and throw.
		if (isGrid()) {
			return "-1";
		}
		// With layers present, "0" becomes the first layer's id, and any other id, including null,
		// is returned unchanged.
		if (!layers().isEmpty()) {
			return "0".equals(existingLayerId) ? getId(layers().get(0))
					: existingLayerId;
		}
		// A user without edit permission gets "-1" and the page is not changed.
		if (!Confluence.canEdit(getConfluencePage())) {
			return "-1";
		}
		// The body is replaced by the default layer that wraps it, saved with no version comment
		// or notification; updatePage clears initialized so the next access reloads the new
		// version.
		MacroDefinition newLayerMacro = composeDefaultLayer();
		updatePage(Confluence.macroAsStorage(getConfluencePage(), newLayerMacro),
				null, false);
		return getId(newLayerMacro);
	}

	/**
	 * Update attachment reference.
	 */
	public MacroDefinition fixArchitectLayer(MacroDefinition layerMacro) {
		// The clone keeps the cached layout layers unchanged; the source page is the mobile-phone
		// layout when its layer list contains this macro, otherwise the desktop layout.
		MacroDefinition fixedLayer = MacroParser.clone(layerMacro);
		PageWrapper sourceWrapper = hasMobilePhoneLayout()
				&& getMobilePhoneLayoutPageWrapper().getLayerMacros().contains(layerMacro)
				? getMobilePhoneLayoutPageWrapper() : getLayoutPageWrapper();
		// Every self-closing ri:attachment with a quoted filename gets a nested ri:page naming the
		// source page, HTML-encoded, in place of its "/>"; attachments that already have a closing
		// tag are left as they are.
		String fixedStorage = fixArchitectPageAttachmentReferences(
				(Page) sourceWrapper.getConfluencePage(),
				fixedLayer.getBodyText());
		MacroParser.setBody(fixedLayer, fixedStorage);
		return fixedLayer;
	}

	/**
	 * Update attachment reference.
	 */
	public String fixArchitectPageAttachmentReferences(Page architectPage,
			String storageFormat) {

		// reference to attachment on the layout page (convert to point to
		// layout page)
		// Original:
		// <ac:image ><ri:attachment ri:filename="gradient-blue-light.jpg" />
		// </ac:image>
		// Fixed:
		// <ac:image ><ri:attachment ri:filename="gradient-blue-light.jpg" ><ri:page ri:content-title="Example Layout" ri:space-key="EXAMPLE" /></ri:attachment>
		// </ac:image>
		return storageFormat
				.replaceAll(
						"(?s)(<\\s*ri:attachment\\s+ri:filename=['\"][^'^\"]+['\"])\\s*/>",
						"$1"
								+ Matcher.quoteReplacement("><ri:page ri:content-title=\""
								+ HtmlUtil.htmlEncode(architectPage.getTitle())
								+ "\" ri:space-key=\""
								+ HtmlUtil.htmlEncode(Confluence.getSpaceKey(architectPage))
								+ "\"/></ri:attachment>"));

	}

	/**
	 * Runs initializeFromPage first, since that is where the layout macro is loaded.
	 */
	public MacroDefinition getAppliedLayoutMacro() {
		initializeFromPage();
		return layoutMacro;
	}

	/**
	 * Extraction errors are logged and give an empty list, so templates iterating the result do
	 * not fail.
	 */
	public List<MacroDefinition> blockMacros(MacroDefinition columnMacro) {
		try {
			return blocksFromStorageFormat(columnMacro.getBodyText());
		} catch (XhtmlException ex) {
			BravelixLog.logError(
					"Unable to extract block macros from column.", ex);
			return new ArrayList<MacroDefinition>();
		}
	}

	/**
	 * The block macros of the column; the name lets templates read it as a
	 * property.
	 */
	public List<MacroDefinition> getBlockMacros(MacroDefinition columnMacro) {
		return blockMacros(columnMacro);
	}

	/**
	 * The display getters return the layout macro's parameter when a layout macro applies and the
	 * given default only when none applies.
	 */
	public String getBreadcrumbsDisplay() {
		return getLayoutMacroParameter(BREADCRUMBS_DISPLAY,
				PAGE_ELEMENT_DISPLAY_HEADER);
	}

	public String getMetadataBannerDisplay() {
		// Also falls back to hide when a layout macro applies but its parameter is unset.
		String setting = getLayoutMacroParameter(METADATA_BANNER_DISPLAY, PAGE_ELEMENT_DISPLAY_HIDE);
		return BravelixString.isSet(setting) ? setting : PAGE_ELEMENT_DISPLAY_HIDE;
	}

	/**
	 * Find the column containing a block. If the blockId is 0, then null is
	 * returned.
	 */
	public MacroDefinition columnMacroForBlock(String blockID)
			throws Exception {
		// Ids are compared after trimming; only blocks inside the body of a column are searched,
		// so a block outside any column is not found.
		if ("0".equals(blockID)) {
			return null;
		}
		for (MacroDefinition pageColumn : columns()) {
			for (MacroDefinition pageBlock : blockMacros(pageColumn)) {
				String pageID = BravelixString
						.trimToString(MacroParser.getStringParameter(pageBlock, ID_PARAM));
				if (pageID.equals(blockID)) {
					return pageColumn;
				}
			}
		}
		return null;
	}

	public List<MacroDefinition> columnMacros(MacroDefinition layerMacro) {
		try {
			return columnsFromStorageFormat(layerMacro.getBodyText());
		} catch (XhtmlException ex) {
			BravelixLog
					.logError(
							"Unable to extract column macros from layer.", ex);
			return new ArrayList<MacroDefinition>();
		}
	}

	/**
	 * Read from the page's own metadata; a page without content gives false.
	 */
	public boolean getCacheRenderedPage() {
		return hasConfluencePage()
				&& BravelixBoolean.booleanValue(Confluence.getMetaData(
						getConfluencePage(), CACHE_RENDERED_PAGE_KEY));
	}

	/**
	 * The children of the page that the current user can view, followed by the
	 * tree hopper targets that the user can view and that are not among them.
	 */
	public List<Page> getChildrenWithTreeHoppers() {
		// Only content of type Page has children; for a blog post only the tree hopper targets are
		// added.
		List<Page> children = new ArrayList<Page>();
		if (getConfluencePage() instanceof Page) {
			children.addAll(Confluence.getPermittedChildren((Page) getConfluencePage()));
		}
		for (Page target : getTreeHopperTargets()) {
			// Targets already among the children are skipped, as are targets the user cannot read.
			if (!children.contains(target) && Confluence.canRead(target)) {
				children.add(target);
			}
		}
		return children;
	}

	public List<MacroDefinition> getColumnMacros(MacroDefinition layerMacro) {
		return columnMacros(layerMacro);
	}

	public String getCommentsDisplay() {
		return getLayoutMacroParameter(COMMENTS_DISPLAY,
				PAGE_ELEMENT_DISPLAY_LAYER);
	}

	public AbstractPage getConfluencePage() {
		initializeFromPage();
		// Returns the version pinned by initializeFromPage, so reads within one wrapper stay on
		// the same version; the call to initializeFromPage makes nearly every method trigger
		// initialization.
		return Confluence.getPageVersion(
				Confluence.getPageOrBlogPost(getPageId()),
				getPageVersion());
	}

	public String getContainerWidth() {
		return getLayoutMacroParameter(CONTAINER_WIDTH, "");
	}

	public Page getDesktopVersion() {
		// Looks up, in the same space, the page whose title is this page's title without the
		// mobile-phone suffix.
		return Confluence.getPage(getSpace(), getDesktopVersionPageTitle());
	}

	public String getDesktopVersionPageTitle() {
		String title = hasConfluencePage() ? Confluence
				.getTitle(getConfluencePage()) : "";
		// "Home.mobile.phone" gives "Home"; titles without the suffix are returned unchanged.
		return isMobilePhoneVersion() ? title.substring(0,
				title.lastIndexOf(".mobile.phone")) : title;
	}

	public boolean getDoNotAddFakeLayer() {
		PageWrapper layoutWrapper = getLayoutPageWrapper();
		// The flag is read from the layout page when one exists and from this page otherwise,
		// though only a page with content can return true.
		ContentEntityObject confluencePage = layoutWrapper == null
				|| layoutWrapper.getConfluencePage() == null ? getConfluencePage()
				: layoutWrapper.getConfluencePage();
		return hasConfluencePage()
				&& BravelixBoolean.booleanValue(Confluence.getMetaData(
						confluencePage, DO_NOT_ADD_FAKE_LAYER_KEY));
	}

	public boolean getDoNotCacheRenderedPage() {
		return hasConfluencePage()
				&& BravelixBoolean.booleanValue(Confluence.getMetaData(
						getConfluencePage(), DO_NOT_CACHE_RENDERED_PAGE_KEY));
	}

	public boolean getDoNotConvertForMobile() {
		return hasConfluencePage()
				&& BravelixBoolean.booleanValue(Confluence.getMetaData(
						getConfluencePage(), DO_NOT_CONVERT_FOR_MOBILE_KEY));
	}

	/**
	 * The id parameter of the macro.
	 */
	public String getId(MacroDefinition macro) {
		// The id parameter that every lookup by id in this class compares against.
		return MacroParser.getStringParameter(macro, ID_PARAM);
	}

	/**
	 * Set the id parameter of the macro.
	 */
	public void setId(MacroDefinition macro, String value,
			AbstractPage abstractPage) throws Exception {
		MacroParser.setParameter(macro, ID_PARAM, value, abstractPage);
	}

	/**
	 * True for macros marked from-layout by columnsWhenMerged, appendLayoutMacroAsStorageFormat or
	 * renderMacros.
	 */
	public boolean isFromLayout(MacroDefinition macro) {
		return BravelixBoolean.booleanValue(MacroParser.getStringParameter(macro,
				FROM_LAYOUT_KEY));
	}

	public List<MacroDefinition> getLayoutLayerBottomMacros() {
		// The null check fills all six lists at once; phone requests get the mobile lists only
		// when a mobile-phone layout exists.
		if (layoutLayerBottomMacros == null) {
			calculateAllLayoutLayerMacros();
		}
		return BravelixMobile.isPhone() && hasMobilePhoneLayout() ? mobileLayoutLayerBottomMacros
				: layoutLayerBottomMacros;
	}

	public List<MacroDefinition> getLayoutLayerMergeMacros() {
		if (layoutLayerMergeMacros == null) {
			calculateAllLayoutLayerMacros();
		}
		return BravelixMobile.isPhone() && hasMobilePhoneLayout() ? mobileLayoutLayerMergeMacros
				: layoutLayerMergeMacros;
	}

	public List<MacroDefinition> getLayoutLayerTopMacros() {
		if (layoutLayerTopMacros == null) {
			calculateAllLayoutLayerMacros();
		}
		return BravelixMobile.isPhone() && hasMobilePhoneLayout() ? mobileLayoutLayerTopMacros
				: layoutLayerTopMacros;
	}

	public PageWrapper getLayoutPageWrapper() {
		// A page with no layout of its own gets the default layout from the theme settings; the
		// result is kept and not reset by initializeFromPage.
		if (layoutPageWrapper == null) {
			Page layoutPage = getLayout(getConfluencePage());
			layoutPageWrapper = get(layoutPage);
			if (layoutPageWrapper == null) {
				layoutPageWrapper = get(BravelixThemeSettings.getDefaultLayout());
			}
		}
		return layoutPageWrapper;
	}

	public PageWrapper getMobilePhoneLayoutPageWrapper() {
		// While null, the lookup is retried on each call, since no empty result is stored.
		if ((mobilePhoneLayoutPageWrapper == null)
				&& (getLayoutPageWrapper() != null)) {
			Page mobilePhoneVersion = getLayoutPageWrapper()
					.getMobilePhoneVersion();
			if (mobilePhoneVersion != null) {
				mobilePhoneLayoutPageWrapper = get(mobilePhoneVersion);
			}
		}
		return mobilePhoneLayoutPageWrapper;
	}

	public BravelixList<String> getLabelsIncludingInherited() {
		// The page's own labels followed by the inherited ones, then sorted ignoring case; a label
		// present in both appears twice.
		if (this.labelsIncludingInherited == null) {
			this.labelsIncludingInherited = new BravelixList<String>();
			this.labelsIncludingInherited.addAll(Confluence
					.getLabelNames(getConfluencePage()));
			this.labelsIncludingInherited.addAll(BravelixApps
					.inheritedLabelsForPage(getConfluencePage()));
			this.labelsIncludingInherited
					.sort(CaseInsensitiveComparator.SINGLETON);
		}
		return this.labelsIncludingInherited;
	}

	public List<MacroDefinition> getLayerMacros() {
		// Grids report no layers whatever their content; otherwise an extraction error is logged
		// and stored as an empty list so it is not retried until initializeFromPage clears it.
		if (isGrid()) {
			return Collections.EMPTY_LIST;
		}
		if (layerMacros == null) {
			try {
				layerMacros = layers();
			} catch (XhtmlException ex) {
				BravelixLog.logError("Failed to extract " + LAYER_MACRO_KEY
						+ " macros from " + getConfluencePage(), ex);
				layerMacros = new ArrayList<MacroDefinition>();
			}
		}
		return layerMacros;
	}

	public MacroDefinition getLayoutMacroFromContent() throws XhtmlException {
		if (!hasConfluencePage()) {
			return null;
		}
		// Only the first content-layout macro on this page itself, not on its layout page.
		return MacroParser.firstMacro(getConfluencePage(), LAYOUT_MACRO_KEY);
	}

	public String getLayoutMacroParameter(
			String paramKey, String defaultWhenNoLayoutExists) {
		// The parameter comes from the applied layout macro, that is from the layout page, so a
		// page inherits the display settings of its layout.
		return hasAppliedLayoutMacro() ? MacroParser.getStringParameter(
				getAppliedLayoutMacro(), paramKey) : defaultWhenNoLayoutExists;
	}

	public Page getLayoutPage() {
		AbstractPage abstractPage = getConfluencePage();
		if (abstractPage == null) {
			return null;
		}
		// Layout, frame and grid pages are their own layout; other architect pages have none;
		// mobile-phone pages use their desktop version's layout; all other pages take the override
		// and then the space's architect page matching ".bravelix.layout.".
		if (ThemePress.isLayoutPage(abstractPage)
				|| ThemePress.isFrame(abstractPage)
				|| ThemePress.isGrid(abstractPage)) {
			return (Page) abstractPage;
		} else if (ThemePress.isArchitectPage(abstractPage)) {
			return null;
		} else {
			if (ThemePress.isMobilePhonePage(abstractPage)) {
				try {
					PageWrapper desktopWrapper = PageWrapper.get(getDesktopVersion());
					return desktopWrapper.getLayoutPage();
				} catch (Exception ex) {
					BravelixLog
							.logWarning("Couldn't retrieve Page Wrapper object from cache.");
					return null;
				}
			} else {
				try {
					Page layoutPage = getLayoutPageOverride();
					if (layoutPage == null) {
						layoutPage = BravelixThemeSettings
								.getArchitectPageForSpace(abstractPage,
										".bravelix.layout.");
					}
					return layoutPage;
				} catch (Exception ex) {
					BravelixLog
							.logWarning("Couldn't retrieve Page Wrapper object from cache.");
					return null;
				}
			}
		}
	}

	public Page getLayoutPageOverride() {
		if (!hasConfluencePage()) {
			return null;
		}
		// The first lookup stores its result in layoutPageId; later calls go straight to fetching
		// that id.
		if (layoutPageId == null) {
			if (!getOverridesLayout()) {
				layoutPageId = "";
				return null;
			}
			// Both the override flag and its reference are read from the latest version, not from
			// the pinned one.
			String data = Confluence.getMetaData(getConfluencePage()
					.getLatestVersion(), LAYOUT_PAGE_ID_KEY);
			if (!BravelixString.isSet(data)) {
				// With no stored reference, the home page layout override of the space category
				// applies when there is one.
				Page homePageLayoutOverride = SpaceCategorySettings
						.getSpaceCategoryHomePageLayoutOverride(getConfluencePage());
				if (homePageLayoutOverride != null) {
					layoutPageId = homePageLayoutOverride.getIdAsString();
					return homePageLayoutOverride;
				}
				layoutPageId = "";
				return null;
			}
			Page layoutPageOverride = StorableArchitecturePageReference
					.convert(data);
			layoutPageId = layoutPageOverride == null ? ""
					: layoutPageOverride.getIdAsString();
			// When the stored reference data no longer matches the page it resolved to, it is
			// written again through setLayoutPage, which also resets the cache.
			if ((layoutPageOverride != null)
					&& !StorableArchitecturePageReference.dataMatches(data,
							layoutPageOverride)) {
				setLayoutPage(layoutPageOverride);
			}
			return layoutPageOverride;
		} else {
			return (Page) Confluence.getPageOrBlogPost(layoutPageId);
		}
	}

	public String getLikesAndLabelsDisplay() {
		return getLayoutMacroParameter(LIKES_AND_LABELS_DISPLAY,
				PAGE_ELEMENT_DISPLAY_LAYER);
	}

	/**
	 * The page title with .mobile.phone appended.
	 */
	public String getMobilePhonePageTitle() {
		return Confluence.getTitle(getConfluencePage()) + ".mobile.phone";
	}

	/**
	 * The page in the same space whose title is this page's title with
	 * .mobile.phone appended.
	 */
	public Page getMobilePhoneVersion() {
		// Only for content of type Page; blog posts have no mobile-phone version.
		return Confluence.isPage(getConfluencePage()) ? Confluence.getPage(
				getSpace(), getMobilePhonePageTitle()) : null;
	}

	public boolean getMultiLevelMenu() {
		return hasConfluencePage()
				&& BravelixBoolean.booleanValue(Confluence.getMetaData(
						getConfluencePage(), MULTI_LEVEL_MENU_KEY));
	}

	public String getName(MacroDefinition macro) {
		return MacroParser.getStringParameter(macro, NAME_PARAM);
	}

	/**
	 * Gets the layout macro if it exists or adds one and returns it.
	 */
	public MacroDefinition getOrCreateLayoutMacro() throws Exception {
		if (!hasConfluencePage()) {
			return null;
		}
		// A layer is ensured before the layout macro is appended after the body, so the body is
		// already wrapped when the macro is added; updatePage clears initialized and the macro is
		// then read back from the saved page.
		if (getLayoutMacroFromContent() == null) {
			ensureLayer();
			MacroDefinition newLayoutMacro = MacroParser
					.createMacroDefinition(LAYOUT_MACRO_KEY);
			String xhtml = Confluence.getBodyAsString(getConfluencePage())
					+ "\n"
					+ Confluence.macroAsStorage(getConfluencePage(),
							newLayoutMacro);
			updatePage(xhtml, null, false);
		}
		return getLayoutMacroFromContent();
	}

	public boolean getOverridesLayout() {
		return hasConfluencePage()
				&& BravelixBoolean.booleanValue(Confluence.getMetaData(
						getConfluencePage().getLatestVersion(),
						LAYOUT_OVERRIDE_KEY));
	}

	public long getPageId() {
		return pageId;
	}

	public String getPageInfoDisplay() {
		return getLayoutMacroParameter(PAGE_INFO_DISPLAY,
				PAGE_ELEMENT_DISPLAY_LAYER);
	}

	public long getPageModificationTimeAtWrapperCreate() {
		return this.pageModificationTimeAtWrapperCreate;
	}

	public String getPageTitleDisplay() {
		return getLayoutMacroParameter(PAGE_TITLE_DISPLAY,
				PAGE_ELEMENT_DISPLAY_LAYER);
	}

	public int getPageVersion() {
		return pageVersion;
	}

	/**
	 * Grid pages always render in page context, whatever their metadata says.
	 */
	public boolean getRenderInPageContext() {
		return hasConfluencePage()
				&& (BravelixBoolean.booleanValue(Confluence.getMetaData(
						getConfluencePage(), RENDER_CONTEXT_KEY)) || isGrid());
	}

	public Space getSpace() {
		return hasConfluencePage() ? Confluence
				.getSpace(getConfluencePage()) : null;
	}

	public String getSpaceKey() {
		return hasConfluencePage() ? Confluence
				.getSpaceKey(getConfluencePage()) : null;
	}

	protected String getValue(String aKey, String defaultValue) {
		// A content property string for the key, or the default when there is no page or no
		// property.
		String value = hasConfluencePage() ? Confluence
				.getContentPropertyManager().getStringProperty(
						getConfluencePage(), aKey) : null;
		return (value == null) ? defaultValue : value;
	}

	public boolean hasAppliedLayoutMacro() {
		return getAppliedLayoutMacro() != null;
	}

	public boolean hasConfluencePage() {
		return getConfluencePage() != null;
	}

	public boolean hasLayerMacros() {
		return !getLayerMacros().isEmpty();
	}

	public boolean hasMobilePhoneLayout() {
		return getMobilePhoneLayoutPageWrapper() != null;
	}

	/**
	 * This initialization will only occur once each time the page wrapper is
	 * deserialized into memory.
	 */
	protected void initializeFromPage() {
		// Synchronizing on the page object lets only one thread initialize at a time; the state is
		// re-checked inside the lock.
		AbstractPage abstractPage = Confluence
				.getPageOrBlogPost(getPageId());
		if (abstractPage == null) {
			return;
		}
		synchronized (abstractPage) {
			if (isInitialized()) {
				return;
			}
			try {
				// The flag and the page version are set before getLayoutPage, so the nested calls
				// through getConfluencePage pass the isInitialized check instead of starting over.
				setInitialized(true);
				abstractPage = Confluence
						.getVersionForUserRequest(abstractPage);
				// A null request version leaves the version at zero, so isInitialized stays false
				// and the next call tries again.
				if (abstractPage == null) {
					return;
				}
				setPageVersion(abstractPage.getVersion());
				layoutPageId = null;
				layoutMacro = null;
				layerMacros = null;
				Page layout = getLayoutPage();
				if (layout != null) {
					// A page that is its own layout supplies its own layout macro; otherwise it
					// comes from the layout page's wrapper.
					if (layout.equals(getConfluencePage())) {
						setLayoutMacro(getLayoutMacroFromContent());
					} else {
						PageWrapper layoutWrapper = get(layout);
						if (layoutWrapper != null) {
							setLayoutMacro(layoutWrapper
									.getLayoutMacroFromContent());
						}
					}
				}
			} catch (XhtmlException ex) {
				BravelixLog.logError("Failed to extract " + LAYER_MACRO_KEY
						+ " macros from " + getConfluencePage(), ex);
			}
		}
	}

	public boolean isAutomaticLayout() {
		return BravelixBoolean.booleanValue(getLayoutMacroParameter(
				AUTOMATIC_LAYOUT, "false"));
	}

	public boolean isDeferLoadingLabels() {
		return BravelixBoolean.booleanValue(getLayoutMacroParameter(
				DEFER_LOADING_LABELS, "false"));
	}

	public boolean isIgnoreSections() {
		return BravelixBoolean.booleanValue(getLayoutMacroParameter(
				IGNORE_SECTIONS, "false"));
	}

	protected boolean isInitialized() {
		// A zero page id or version counts as uninitialized even when the flag is set.
		return initialized && (getPageId() != 0) && (getPageVersion() != 0);
	}

	public boolean isMobilePhoneVersion() {
		// Based only on the title suffix, matching getMobilePhonePageTitle.
		return Confluence.getTitle(getConfluencePage()).endsWith(
				".mobile.phone");
	}

	public boolean isPresentationMode() {
		return BravelixBoolean
				.booleanValue(getLayoutMacroParameter(
						PRESENTATION_MODE_DISPLAY, "false"));
	}

	public boolean isStale() {
		// Stale when the page was modified after the time recorded on this wrapper.
		return hasConfluencePage()
				&& (getConfluencePage().getLastModificationDate().getTime() > getPageModificationTimeAtWrapperCreate());
	}

	public boolean isUsingFrame() {
		// True only when the layout is a frame and this page is not a frame itself, so a frame
		// page is never shown as using one.
		return ThemePress.isFrame(getLayoutPage())
				&& !ThemePress.isFrame(getConfluencePage());
	}

	public boolean isUsingGrid() {
		return ThemePress.isGrid(getLayoutPage())
				&& !ThemePress.isGrid(getConfluencePage());
	}

	/**
	 * The layer in the page with the id.
	 */
	public MacroDefinition layer(String id) throws XhtmlException {
		return contentMacro(LAYER_MACRO_KEY, id);
	}

	/**
	 * The layer in the storage format with the id.
	 */
	public MacroDefinition layerFromStorageFormat(String storageFormat,
			String id) throws XhtmlException {
		return contentMacroFromStorageFormat(storageFormat, LAYER_MACRO_KEY, id);
	}

	/**
	 * The layers in the page.
	 */
	public List<MacroDefinition> layers() throws XhtmlException {
		return contentMacros(LAYER_MACRO_KEY);
	}

	/**
	 * The layers in the storage format.
	 */
	public List<MacroDefinition> layersFromStorageFormat(
			String storageFormat) throws XhtmlException {
		return contentMacrosFromStorageFormat(storageFormat, LAYER_MACRO_KEY);
	}

	/**
	 * Groups the blocks of a layout column by their position parameter: the
	 * first list holds the top blocks, the second the bottom blocks.
	 */
	public List<List<MacroDefinition>> groupBlocksFromLayoutColumn(
			MacroDefinition columnMacro) {

		// no column
		List<List<MacroDefinition>> blocksList;
		// Always two lists, top first and bottom second, empty when there is no column.
		if (columnMacro == null) {
			blocksList = new ArrayList<List<MacroDefinition>>(2);
			blocksList.add(new ArrayList<MacroDefinition>(0));
			blocksList.add(new ArrayList<MacroDefinition>(0));
			return blocksList;
		}

		// find blocks in column
		List<MacroDefinition> blockMacros = blockMacros(columnMacro);
		List<MacroDefinition> topBlocks = new ArrayList<MacroDefinition>();
		List<MacroDefinition> bottomBlocks = new ArrayList<MacroDefinition>();
		// Blocks positioned merge, ignore or not at all go into neither list.
		for (MacroDefinition block : blockMacros) {
			String position = MacroParser.getStringParameter(
					block, PageWrapper.POSITION_PARAM);
			if (POSITION_TOP.equals(position)) {
				topBlocks.add(block);
			}
			if (POSITION_BOTTOM.equals(position)) {
				bottomBlocks.add(block);
			}
		}

		// group by position
		blocksList = new ArrayList<List<MacroDefinition>>(2);
		blocksList.add(topBlocks);
		blocksList.add(bottomBlocks);
		return blocksList;
	}

	/**
	 * Groups the columns of a layer into three lists: the columns left of the
	 * main (widest) column, the main column, and the columns right of it.
	 * Columns positioned "ignore" are left out.
	 */
	public List<List<MacroDefinition>> groupColumnsFromLayer(
			MacroDefinition layerMacro) {
		// Always three lists; for columns A 25%, B 50%, C 25% the result is [A], [B], [C], and it
		// is three empty lists when there is no layer or no column.
		List<List<MacroDefinition>> columnsList = new ArrayList<List<MacroDefinition>>(
				3);
		columnsList.add(new ArrayList<MacroDefinition>(0));
		columnsList.add(new ArrayList<MacroDefinition>(0));
		columnsList.add(new ArrayList<MacroDefinition>(0));
		if (layerMacro == null) {
			return columnsList;
		}
		List<MacroDefinition> columnMacros = columnMacros(layerMacro);
		MacroDefinition mainColumn = widestColumn(columnMacros);
		if (mainColumn == null) {
			return columnsList;
		}
		List<MacroDefinition> mainColumns = new ArrayList<MacroDefinition>();
		mainColumns.add(mainColumn);
		List<MacroDefinition> leftLayoutColumns = new BravelixList<MacroDefinition>(
				columnMacros).objectsBefore(mainColumn);
		List<MacroDefinition> rightLayoutColumns = new BravelixList<MacroDefinition>(
				columnMacros).objectsAfter(mainColumn);
		columnsList = new ArrayList<List<MacroDefinition>>(
				3);
		// Ignored columns are removed after the split, so an ignored widest column still decides
		// the split but leaves the middle list empty.
		columnsList
				.add(filterOutPositionIgnore(leftLayoutColumns));
		columnsList.add(filterOutPositionIgnore(mainColumns));
		columnsList
				.add(filterOutPositionIgnore(rightLayoutColumns));
		return columnsList;
	}

	public MacroDefinition mainColumnMacro(MacroDefinition layerMacro)
			throws XhtmlException {
		// The main column is the widest one, with ties resolved as in widestColumn.
		return widestColumn(columnMacros(layerMacro));
	}

	public String columnsBefore() {
		StringBuilder builder = new StringBuilder();
		return builder.toString();
	}

	public Document excerptMacroContents() {
		// The excerpt is rendered once; with no excerpt or on a read error the stored value is
		// empty and an empty document is returned.
		if (NOT_SET.equals(excerptMacroContents)) {
			excerptMacroContents = "";
			try {
				MacroDefinition macro = MacroParser.firstMacro(getConfluencePage(),
						EXCERPT_MACRO_KEY);
				if (macro != null) {
					excerptMacroContents = Confluence.render(macro.getBodyText(), getConfluencePage());
				}
			} catch (XhtmlException ex) {
				BravelixLog.logError(
						"Unable to read excerpt macro.", ex);
			}
		}
		return Jsoup.parse(excerptMacroContents);
	}

	public List<String> fakeLayerComponents() throws Exception {
		// The rendered markup of the fake layer is cut at the delimiter into the markup before and
		// after the place where block content would go.
		MacroDefinition layer = fakeLayerMacro();
		String renderedLayer = Confluence.render(layer, getConfluencePage());
		return BravelixString
				.split(renderedLayer, FAKE_LAYER_DELIM);
	}
	
	public MacroDefinition fakeLayerMacro() throws Exception {
		// Layer, column and block are nested and all carry the id "0", the same value the editing
		// methods treat as no element yet; nothing is saved.
		MacroDefinition block = MacroParser
				.createMacroDefinition(BLOCK_MACRO_KEY);
		MacroParser.setParameter(block, ID_PARAM, "0", getConfluencePage());
		MacroParser.setBody(block, FAKE_LAYER_DELIM);
		MacroDefinition column = MacroParser
				.createMacroDefinition(COLUMN_MACRO_KEY);
		MacroParser.setParameter(column, ID_PARAM, "0", getConfluencePage());
		MacroParser.setBody(column,
				Confluence.macroToStorageFormat(block, getConfluencePage()));
		MacroDefinition layer = MacroParser
				.createMacroDefinition(LAYER_MACRO_KEY);
		MacroParser.setParameter(layer, ID_PARAM, "0", getConfluencePage());
		MacroParser.setBody(layer,
				Confluence.macroToStorageFormat(column, getConfluencePage()));
		return layer;
	}

	public List<MacroDefinition> filterOutPositionIgnore(
			List<MacroDefinition> macros) {
		// Keeps every macro whose position is not ignore, in the same order.
		List<MacroDefinition> filtered = new ArrayList<MacroDefinition>(
				macros.size());
		for (MacroDefinition macro : macros) {
			if (!POSITION_IGNORE.equals(MacroParser.getStringParameter(
					macro, POSITION_PARAM))) {
				filtered.add(macro);
			}
		}
		return filtered;
	}

	public List<MacroDefinition> columnsToAdd(
			List<MacroDefinition> pageColumns,
			List<MacroDefinition> layoutColumns) {
		// Pairs columns by index; with 2 page columns and 3 layout columns, only the layout's
		// third column is returned.
		List<MacroDefinition> columnsToAdd = new ArrayList<MacroDefinition>();
		for (int i = 0; i < Math.max(pageColumns.size(), layoutColumns.size()); i++) {
			MacroDefinition pageColumn = ((i < pageColumns.size())
					&& (pageColumns.get(i) != null) ? pageColumns.get(i) : null);
			MacroDefinition layoutColumn = ((i < layoutColumns.size())
					&& (layoutColumns.get(i) != null) ? layoutColumns.get(i)
					: null);
			if ((layoutColumn != null) && (pageColumn == null)) {
				columnsToAdd.add(layoutColumn);
			}
		}
		return columnsToAdd;
	}

	public List<MacroDefinition> columnsWhenMerged(
			List<MacroDefinition> pageColumns,
			List<MacroDefinition> layoutColumns, AbstractPage abstractPage)
			throws Exception {
		// At each index the layout column wins and takes the page column's id, or "0" when the
		// page has none there, and is marked from-layout; the layout column objects are changed in
		// place, and a page column is kept only where the layout has none.
		List<MacroDefinition> combinedColumns = new ArrayList<MacroDefinition>();
		for (int i = 0; i < Math.max(pageColumns.size(), layoutColumns.size()); i++) {
			MacroDefinition pageColumn = ((i < pageColumns.size())
					&& (pageColumns.get(i) != null) ? pageColumns.get(i) : null);
			MacroDefinition layoutColumn = ((i < layoutColumns.size())
					&& (layoutColumns.get(i) != null) ? layoutColumns.get(i)
					: null);
			if (layoutColumn != null) {
				String id = pageColumn != null ? getId(pageColumn) : "0";
				setId(layoutColumn, id, abstractPage);
				MacroParser.setParameter(layoutColumn, FROM_LAYOUT_KEY, "true",
						abstractPage);
				combinedColumns.add(layoutColumn);
			} else if (pageColumn != null) {
				combinedColumns.add(pageColumn);
			}
		}
		return combinedColumns;
	}

	protected void appendLayoutMacroAsStorageFormat(StringBuilder builder,
			MacroDefinition layoutMacro, AbstractPage abstractPage)
			throws Exception {
		// The layout macro passed in is marked from-layout in place before being appended.
		MacroParser.setParameter(layoutMacro, FROM_LAYOUT_KEY, "true",
				abstractPage);
		builder.append(Confluence.macroToStorageFormat(layoutMacro,
				abstractPage));
	}

	public Document metaPropertiesBlockContents() {
		// Renders the first block marked meta-properties="true", once; on no match or error the
		// stored value is empty and an empty document is returned.
		if (NOT_SET.equals(metaPropertiesBlockContents)) {
			metaPropertiesBlockContents = "";
			try {
				MacroDefinition macro = MacroParser.firstMacro(getConfluencePage(),
						BLOCK_MACRO_KEY, META_PROPERTIES_PARAM, "true");
				if (macro != null) {
					metaPropertiesBlockContents = Confluence.render(macro.getBodyText(), getConfluencePage());
				}
			} catch (Exception ex) {
				BravelixLog.logError(
						"Unable to read block for " + META_PROPERTIES_PARAM,
						ex);
			}
		}
		return Jsoup.parse(metaPropertiesBlockContents);
	}

	public String metaPropertyDescription() {
		// Falls back in order to the first paragraph text of the meta-properties block, then of
		// the excerpt, then of the first block with paragraph text.
		if (NOT_SET.equals(metaPropertyDescription)) {
			metaPropertyDescription = "";
			metaPropertyDescription = BravelixHTML.getText(
					metaPropertiesBlockContents(), "p");
			if (!BravelixString.isSet(metaPropertyDescription)) {
				metaPropertyDescription = BravelixHTML.getText(
						excerptMacroContents(), "p");
			}
			if (!BravelixString.isSet(metaPropertyDescription)) {
				metaPropertyDescription = textFromFirstBlockWithFullParagraphs();
			}
		}
		return NOT_SET.equals(metaPropertyDescription) ? ""
				: metaPropertyDescription;
	}

	public boolean isArchitectPage() {
		return ThemePress.isArchitectPage(getConfluencePage());
	}

	public boolean isGrid() {
		return ThemePress.isGrid(getConfluencePage());
	}

	public String metaPropertyImage() {
		// Architect pages always get the theme logo, recomputed on each call; other pages compute
		// their image once.
		if (isArchitectPage()) {
			metaPropertyImage = Confluence.getContextPath()
					+ "/download/resources/com.bravelix.themepress:"
					+ "theme-base/images/bravelix-logo.png";
		} else {
			if (NOT_SET.equals(metaPropertyImage)) {
				metaPropertyImage = "";
				// The fallbacks stop at the first set value: an img in the meta-properties block,
				// an image attachment labelled rich-link, an img in the excerpt, layer and block
				// background images, an img in the rendered page, then the first image attachment.
				metaPropertyImage = BravelixHTML.getValue(
						metaPropertiesBlockContents(), "img", "src");
				if (!BravelixString.isSet(metaPropertyImage)) {
					for (Attachment attachment : Confluence
							.getImageAttachments(getConfluencePage())) {
						if (Confluence.hasLabel(attachment,
								RICH_LINK_LABEL)) {
							metaPropertyImage = Confluence
									.attachmentDownloadPath(attachment);
							break;
						}
					}
				}
				// CSS selector suffix that leaves out images carrying any of these classes.
				String imageBlackList = ":not(.emoticon):not(.wait):not(.userLogo):not(.user-profile)";
				if (!BravelixString.isSet(metaPropertyImage)) {
					Element img = BravelixHTML.getElements(
							excerptMacroContents(), "img" + imageBlackList)
							.first();
					if (img != null) {
						metaPropertyImage = img.attr("src");
					}
				}
				if (!BravelixString.isSet(metaPropertyImage)) {
					try {
						// Only layers with a background-image parameter are visited; the container
						// background image is tried before the layer's own background image.
						for (MacroDefinition layer : MacroParser.extractMacros(
								getConfluencePage(), LAYER_MACRO_KEY,
								PageWrapper.BACKGROUND_IMAGE_PARAM)) {
							metaPropertyImage = Confluence.attachmentDownloadPath(
									getConfluencePage(),
									MacroParser.getStringParameter(layer,
											PageWrapper.CONTAINER_BACKGROUND_IMAGE_PARAM));
							if (BravelixString.isSet(metaPropertyImage)) {
								break;
							}
							metaPropertyImage = Confluence.attachmentDownloadPath(
									getConfluencePage(),
									MacroParser
											.getStringParameter(
													layer,
													PageWrapper.BACKGROUND_IMAGE_PARAM));
							if (BravelixString.isSet(metaPropertyImage)) {
								break;
							}
						}
					} catch (XhtmlException ex) {
						BravelixLog
								.logError(
										"Unable to read layers macros on "
												+ getConfluencePage(), ex);
					}
				}
				if (!BravelixString.isSet(metaPropertyImage)) {
					try {
						for (MacroDefinition layer : MacroParser.extractMacros(
								getConfluencePage(), BLOCK_MACRO_KEY,
								PageWrapper.BACKGROUND_IMAGE_PARAM)) {
							metaPropertyImage = Confluence.attachmentDownloadPath(
									getConfluencePage(),
									MacroParser.getStringParameter(layer,
											PageWrapper.BACKGROUND_IMAGE_PARAM));
							if (BravelixString.isSet(metaPropertyImage)) {
								break;
							}
						}
					} catch (XhtmlException ex) {
						BravelixLog
								.logError(
										"Unable to read layers macros on "
												+ getConfluencePage(), ex);
					}
				}
				if (!BravelixString.isSet(metaPropertyImage)) {
					// Renders the whole page and skips images that sit anywhere inside an element
					// with the rich-link class.
					Document dom = Jsoup.parse(renderConfluencePage());
					for (Element img : BravelixHTML.getElements(dom, "img"
							+ imageBlackList)) {
						boolean inRichLink = false;
						for (Element parent : img.parents()) {
							inRichLink |= parent.hasClass(RICH_LINK_LABEL);
						}
						if (!inRichLink) {
							metaPropertyImage = img.attr("src");
							break;
						}
					}
				}
				if (!BravelixString.isSet(metaPropertyImage)) {
					Attachment image = new BravelixList<Attachment>(
							Confluence.getImageAttachments(getConfluencePage()))
							.first();
					if (image != null) {
						metaPropertyImage = Confluence.attachmentDownloadPath(image);
					}
				}
			}
		}
		return metaPropertyImage;
	}

	/**
	 * Thumbnail download path for the image chosen by metaPropertyImage.
	 */
	public String metaPropertyImageThumbnail() {
		return Confluence
				.attachmentImageThumbnailDownloadPath(metaPropertyImage());
	}

	public String metaPropertyTitle() {
		// The first heading text of the meta-properties block, or the page title when there is
		// none.
		if (NOT_SET.equals(metaPropertyTitle)) {
			metaPropertyTitle = "";
			metaPropertyTitle = BravelixHTML.getText(
					metaPropertiesBlockContents(), "h1, h2, h3, h4, h5, h6");
			if (!BravelixString.isSet(metaPropertyTitle)) {
				metaPropertyTitle = Confluence.getTitle(getConfluencePage());
			}
		}
		return NOT_SET.equals(metaPropertyTitle) ? ""
				: metaPropertyTitle;
	}

	protected String renderConfluencePage() {
		// Render failures are logged, with a separate message for macro errors, and give an empty
		// string so the image search can go on.
		try {
			return Confluence.render(getConfluencePage());
		} catch (Exception ex) {
			if (ex instanceof MacroExecutionException) {
				BravelixLog.logWarning("Unable to render page "
						+ getConfluencePage()
						+ ", likely due to an improperly configured macro. Details:", ex);
			} else {
				BravelixLog.logWarning("Unable to render page "
						+ getConfluencePage()
						+ " due to the following exception:", ex);
			}
			return "";
		}
	}

	public String renderLayoutMacros(List<MacroDefinition> macros) {
		return renderMacros(macros, true);
	}

	public String renderMacros(List<MacroDefinition> macros) {
		return renderMacros(macros, false);
	}

	/**
	 * When marking, from-layout is set only for the render and removed again afterwards, so the
	 * macro objects are not left changed; a macro that fails is logged and left out while the rest
	 * still render.
	 */
	public String renderMacros(List<MacroDefinition> macros,
			boolean markAsFromLayout) {
		StringBuilder builder = new StringBuilder();
		for (MacroDefinition macro : macros) {
			try {
				boolean fromLayout = MacroParser.hasBooleanParameter(macro, FROM_LAYOUT_KEY,
						true);
				if (markAsFromLayout && !fromLayout) {
					MacroParser.setParameter(macro, FROM_LAYOUT_KEY, "true",
							getConfluencePage());
				}
				builder.append(Confluence.render(macro, getConfluencePage()));
				if (markAsFromLayout && !fromLayout) {
					MacroParser.removeParameter(macro, FROM_LAYOUT_KEY,
							getConfluencePage());
				}
			} catch (Exception ex) {
				BravelixLog.logError("Failed to render macros.", ex);
			}
		}
		return builder.toString();
	}

	/**
	 * Widths are scaled by 1000 and truncated, so they compare to a thousandth of a percent: 25,
	 * 50, 25 picks the middle column, while three equal columns tie and the second of the tied
	 * columns is returned, the only one when there is a single column.
	 */
	protected MacroDefinition widestColumn(List<MacroDefinition> columns) {
		if (columns.isEmpty()) {
			return null;
		}
		List<MacroDefinition> widest = new ArrayList<MacroDefinition>();
		int maxWidth = 0;
		for (MacroDefinition column : columns) {
			int width = (int) (1000 * columnWidth(column));
			if (width > maxWidth) {
				maxWidth = width;
				widest.clear();
				widest.add(column);
			} else if (width == maxWidth) {
				widest.add(column);
			}
		}
		return widest.get(Math.min(1, widest.size() - 1));
	}

	/**
	 * Find the layer containing a column. If the ID of the column is 0, then we
	 * want to make a fake layer with the fake column.
	 */
	public MacroDefinition layerMacroForColumn(String columnID)
			throws Exception {
		// Layers are searched in getLayerMacros, which is empty for grids, so a grid finds no
		// layer for any non-zero id.
		if ("0".equals(columnID)) {
			return fakeLayerMacro();
		}
		for (MacroDefinition pageLayer : getLayerMacros()) {
			for (MacroDefinition pageColumn : columnMacros(pageLayer)) {
				String pageID = BravelixString
						.trimToString(MacroParser.getStringParameter(pageColumn, ID_PARAM));
				if (pageID.equals(columnID)) {
					return pageLayer;
				}
			}
		}
		return null;
	}

	/**
	 * Find the position of a column in a list of column macros on a layer. If
	 * the ID of the column is 0, then we want to return position 0 in the list.
	 */
	public int positionForColumn(MacroDefinition layerMacro,
			String columnID) {
		if ("0".equals(columnID)) {
			return 0;
		}
		// The index among the layer's columns, compared after trimming ids, or -1 when no column
		// has the id.
		int count = -1;
		for (MacroDefinition columnLayer : columnMacros(layerMacro)) {
			count += 1;
			String thisID = BravelixString.trimToString(MacroParser
					.getStringParameter(columnLayer, ID_PARAM));
			if (thisID.equals(columnID)) {
				return count;
			}
		}
		return -1;
	}

	/**
	 * Find the position of a layer in a list of layer macros on a page. If the
	 * ID of the layer is 0, then it is at position 0.
	 */
	public int positionForLayer(String layerID) {
		if ("0".equals(layerID)) {
			return 0;
		}
		// The index among the page's layers, or -1 when none matches; grids always give -1 for
		// non-zero ids.
		int count = -1;
		for (MacroDefinition pageLayer : getLayerMacros()) {
			count += 1;
			String thisID = BravelixString.trimToString(MacroParser
					.getStringParameter(pageLayer, ID_PARAM));
			if (thisID.equals(layerID)) {
				return count;
			}
		}
		return -1;
	}

	public String getSidebarDisplay() {
		return getLayoutMacroParameter(SIDEBAR_DISPLAY,
				PAGE_ELEMENT_DISPLAY_HIDE);
	}

	public String getToolbarDisplay() {
		return getLayoutMacroParameter(TOOLBAR_DISPLAY,
				PAGE_ELEMENT_DISPLAY_HIDE);
	}

	/**
	 * Sums the width parameters, so a rebalanced layer totals about 100.
	 */
	public float getTotalColumnWidth(List<MacroDefinition> columnMacros) {
		float width = 0;
		for (MacroDefinition columnMacro : columnMacros) {
			width = width + columnWidth(columnMacro);
		}
		return width;
	}

	/**
	 * The pages the current user can view whose tree hoppers name this page: those whose index
	 * entry, as TreeHopperRelationshipExtractor fills it, holds this page's id.
	 */
	public List<Page> getTreeHopperParents() {
		// A page without content gives an empty list; search errors are logged and give whatever
		// was found so far.
		List<Page> parents = new ArrayList<Page>();
		if (!hasConfluencePage()) {
			return parents;
		}
		try {
			for (SearchResult result : ContentSearch.searchByLabel(ImmutableSet.<String> of(), null, null,
					ContentSearch.contentTypeQuery(true, false, false),
					new TermQuery(TreeHopperRelationshipExtractor.TREE_HOPPER_TARGET_SEARCH_FIELD_NAME,
							getConfluencePage().getIdAsString()),
					ContentSearch.subsetResultFilter(0, 0), null)) {
				// Each result is cast to Page.
				parents.add((Page) Confluence.getPageOrBlogPost(result));
			}
		} catch (InvalidSearchException ex) {
			BravelixLog.logError("Unable to find the tree hoppers naming " + getConfluencePage(), ex);
		}
		return parents;
	}

	/**
	 * The pages that the tree-hopper macros of the published page name, once
	 * each, leaving out names of no page and the page itself.
	 */
	public List<Page> getTreeHopperTargets() {
		// A page without content gives an empty list; read errors are logged and give the targets
		// found so far.
		List<Page> targets = new ArrayList<Page>();
		if (!hasConfluencePage()) {
			return targets;
		}
		try {
			for (MacroDefinition hopper : MacroParser.extractMacros(getConfluencePage(),
					TREE_HOPPER_MACRO_KEY, false)) {
				String value = BravelixString.trimToString(
						MacroParser.getStringParameter(hopper, TREE_HOPPER_PAGE_PARAM));
				// A value with a colon is read as space key and title, otherwise as a title in
				// this page's space; unresolved names, this page itself and repeats are skipped.
				Page target = value.contains(":") ? Confluence.getPageFromSpaceKeyAndTitle(value)
						: Confluence.getPage(getSpaceKey(), value);
				if (target != null && target.getId() != getConfluencePage().getId()
						&& !targets.contains(target)) {
					targets.add(target);
				}
			}
		} catch (XhtmlException ex) {
			BravelixLog.logError("Unable to read the tree hoppers on " + getConfluencePage(), ex);
		}
		return targets;
	}

	/**
	 * Gives unsized columns the width of the thinnest sized column, then
	 * scales the columns that are not ignored so that the widths total 100%.
	 * Returns the changed columns, or an empty list when no change was needed.
	 */
	public List<MacroDefinition> rebalanceColumns(
			String layerBodyStorageFormat,
			List<MacroDefinition> ignoreColumns) throws Exception {

		// get columns
		List<MacroDefinition> columns = columnsFromStorageFormat(layerBodyStorageFormat);

		// get columns to resize
		List<MacroDefinition> unsizedColumns = new ArrayList<MacroDefinition>();
		// Columns are matched against ignoreColumns by id only; smallest starts at 1000 so it
		// drops to the thinnest sized column.
		List<String> parametersForEquality = Arrays.asList(ID_PARAM);
		float smallest = 1000;
		float used = 0;
		float ignore = 0;
		for (MacroDefinition column : columns) {
			float width = columnWidth(column);
			if (width > 0.001) {
				used = used + width;
				smallest = Math.min(smallest, width);
				if (MacroParser.containsUsingParameterMatch(
						ignoreColumns, column, parametersForEquality)) {
					ignore = ignore + width;
				}
			} else {
				unsizedColumns.add(column);
			}
		}

		// resize unsized columns and update used width
		for (MacroDefinition unsizedColumn : unsizedColumns) {
			// Unsized columns get the smallest sized width before scaling, so they scale with the
			// rest; with no sized column at all, two unsized columns get 1000% each and are then
			// scaled to 50%.
			MacroParser.setParameter(unsizedColumn, WIDTH_PARAM,
					Float.toString(smallest) + "%", getConfluencePage());
			used = used + smallest;
		}

		// scale columns when the total is not 100%
		if ((used < 99.999) || (used > 100.001)) {
			// multiply by new total and divide by old total
			float goal = 100 - ignore;
			// Only columns not ignored are scaled; for A 40% ignored, B 20%, C 20%, the goal is 60
			// and used 40, so the factor is 1.5 and B and C become 30%.
			used = used - ignore;
			// For 30%, unsized and 20%, the unsized column gets 20, used is 70 and the factor
			// 100/70 makes the widths about 42.86%, 28.57% and 28.57%.
			float increase = 1 + ((goal - used) / used);
			for (MacroDefinition column : columns) {
				if (MacroParser.containsUsingParameterMatch(
						ignoreColumns, column, parametersForEquality)) {
					continue;
				}
				float width = BravelixNumber.parseFloat(MacroParser
						.getStringParameter(column, WIDTH_PARAM));
				width = width * increase;
				MacroParser.setParameter(column, WIDTH_PARAM,
						Float.toString(width) + "%",
						getConfluencePage());
			}
			return columns;
		}

		// no changes made
		return new ArrayList<MacroDefinition>();
	}

	public String rebalanceColumnsFromStorageFormat(String storageFormat)
			throws Exception {
		return rebalanceColumnsFromStorageFormat(storageFormat, null);
	}

	public String rebalanceColumnsFromStorageFormat(String storageFormat,
			List<MacroDefinition> ignoreColumns) throws Exception {
		// With layers, each layer's columns are rebalanced separately; a body without layers, such
		// as a single layer's body, rebalances all its columns together.
		List<MacroDefinition> layers = layersFromStorageFormat(storageFormat);
		if (layers.isEmpty()) {
			for (MacroDefinition changedColumn : rebalanceColumns(storageFormat,
					ignoreColumns)) {
				MacroDefinition column = columnFromStorageFormat(storageFormat,
						getId(changedColumn));
				// Each changed column replaces the column with the same id in the current string,
				// which is reassigned after each replacement.
				storageFormat = MacroParser.replaceMacroInStorageFormat(
						getConfluencePage(), storageFormat, column,
						changedColumn);
			}
		} else {
			for (MacroDefinition layer : layers) {
				for (MacroDefinition changedColumn : rebalanceColumns(
						layer.getBodyText(), ignoreColumns)) {
					MacroDefinition column = columnFromStorageFormat(
							storageFormat, getId(changedColumn));
					storageFormat = MacroParser.replaceMacroInStorageFormat(
							getConfluencePage(), storageFormat, column,
							changedColumn);
				}
			}
		}
		return storageFormat;
	}

	/**
	 * Remove a block from page. If id is 0, a layer may have been added in this
	 * case.
	 */
	public void removeBlock(String layerId, String columnId, String blockId)
			throws Exception {
		// Resolving "0" for block, column and layer in this order may add a default layer, which
		// then supplies all three ids.
		blockId = ensureBlock(blockId);
		columnId = ensureColumn(columnId);
		layerId = ensureLayer(layerId);
		MacroDefinition layer = layer(layerId);
		if (layer == null) {
			throw new Exception("Couldn't find layer: " + layerId + " on "
					+ getConfluencePage() + ".");
		}
		MacroDefinition column = column(columnId);
		if (column == null) {
			throw new Exception("Couldn't find column: " + columnId + " on "
					+ getConfluencePage() + ".");
		}
		MacroDefinition block = block(blockId);
		if (block == null) {
			throw new Exception("Couldn't remove block: " + blockId + " on "
					+ getConfluencePage() + ". Block not found.");
		}
		// Blocks are counted across the whole layer; when this is its only block, the entire layer
		// is removed instead of the block.
		List<MacroDefinition> blocksRemaining = blocksFromStorageFormat((layer
				.getBodyText()));
		MacroParser.removeMacro(getConfluencePage(),
				(blocksRemaining.size() > 1) ? block : layer);
	}

	/**
	 * Remove a column from a page, or its whole layer when it is the only
	 * column, and rebalance the remaining columns.
	 */
	public void removeColumn(String layerId, String columnId) throws Exception {
		// When the column is the layer's only one, the layer is removed instead; the rest are
		// rebalanced, so two remaining 25% columns become 50% each.
		columnId = ensureColumn(columnId);
		layerId = ensureLayer(layerId);
		MacroDefinition layer = layer(layerId);
		if (layer == null) {
			throw new Exception("Couldn't find layer: " + layerId + " on "
					+ getConfluencePage() + ".");
		}
		MacroDefinition column = column(columnId);
		if (column == null) {
			throw new Exception("Couldn't remove column: " + columnId + " on "
					+ getConfluencePage() + ". Column not found.");
		}
		List<MacroDefinition> columnsRemaining = columnsFromStorageFormat((layer
				.getBodyText()));
		String newBody = Confluence.getBodyAsString(getConfluencePage());
		newBody = ((columnsRemaining.size() > 1) ? MacroParser
				.removeMacroFromStorageFormat(getConfluencePage(), newBody,
						column) : MacroParser
				.removeMacroFromStorageFormat(getConfluencePage(), newBody, layer));
		newBody = rebalanceColumnsFromStorageFormat(newBody);
		updatePage(newBody, "column removed", false);
	}

	/**
	 * Remove the layer where the id parameter matches the one passed in.
	 */
	public void removeLayer(String layerId) throws Exception {
		layerId = ensureLayer(layerId);
		MacroDefinition layer = layer(layerId);
		if (layer == null) {
			throw new Exception("Couldn't remove layer: " + layerId + " on "
					+ getConfluencePage() + ". Layer not found.");
		}
		MacroParser.removeMacro(getConfluencePage(), layer);
	}

	public void setCacheRenderedPage(boolean cacheRenderedPage)
			throws Exception {
		// Resets the instant page cache of this page and then the whole wrapper cache, since
		// cached wrappers hold values derived from the flag.
		Confluence.setMetaData(getConfluencePage(),
				CACHE_RENDERED_PAGE_KEY,
				BravelixBoolean.valueFromBoolean(cacheRenderedPage));
		InstantPageCache.reset(getConfluencePage());
		PageWrapper.resetCache();
	}

	protected String safeId() {
		return safeId(getConfluencePage());
	}

	public void setContainerWidth(String widthString) throws Exception {
		// getOrCreateLayoutMacro may already have saved the page once, to add a layer and the
		// layout macro, before the width is written.
		MacroDefinition existingLayout = getOrCreateLayoutMacro();
		MacroDefinition newLayoutMacro = MacroParser.clone(existingLayout);
		MacroParser.setParameter(newLayoutMacro, PageWrapper.CONTAINER_WIDTH,
				widthString, getConfluencePage());
		MacroParser.replaceMacro(getConfluencePage(), existingLayout,
				newLayoutMacro, "Change content container width: " + widthString, false);
		initializeFromPage();
		PageWrapper.resetCache();
	}

	public void setDoNotAddFakeLayer(boolean doNotAddFakeLayer) throws Exception {
		// Set on this page, while getDoNotAddFakeLayer reads it from the layout page when one
		// exists.
		Confluence.setMetaData(getConfluencePage(),
				DO_NOT_ADD_FAKE_LAYER_KEY,
				BravelixBoolean.valueFromBoolean(doNotAddFakeLayer));
		resetCache();
	}

	public void setDoNotCacheRenderedPage(boolean cacheRenderedPage)
			throws Exception {
		Confluence.setMetaData(getConfluencePage(),
				DO_NOT_CACHE_RENDERED_PAGE_KEY,
				BravelixBoolean.valueFromBoolean(cacheRenderedPage));
		resetCache();
	}

	public void setDoNotConvertForMobile(boolean convertForMobile)
			throws Exception {
		Confluence.setMetaData(getConfluencePage(),
				DO_NOT_CONVERT_FOR_MOBILE_KEY,
				BravelixBoolean.valueFromBoolean(convertForMobile));
		resetCache();
	}

	protected void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public void setLayoutDisplayOptions(String breadcrumbsDisplay,
			String metadataBannerDisplay,
			String pageTitleDisplay, String pageInfoDisplay,
			String likesAndLabelsDisplay, String commentsDisplay,
			String toolbarDisplay, String sidebarDisplay,
			String presentationMode, String automaticLayout,
			String ignoreSections, boolean deferLoadingLabels) throws Exception {
		// Every display parameter is written in one replacement of the layout macro;
		// deferLoadingLabels is written as a boolean parameter.
		MacroDefinition existingLayout = getOrCreateLayoutMacro();
		MacroDefinition newLayoutMacro = MacroParser.clone(existingLayout);
		MacroParser.setParameter(newLayoutMacro,
				PageWrapper.BREADCRUMBS_DISPLAY, breadcrumbsDisplay,
				getConfluencePage());
		MacroParser.setParameter(newLayoutMacro,
				PageWrapper.METADATA_BANNER_DISPLAY, metadataBannerDisplay,
				getConfluencePage());
		MacroParser.setParameter(newLayoutMacro,
				PageWrapper.PAGE_TITLE_DISPLAY, pageTitleDisplay,
				getConfluencePage());
		MacroParser.setParameter(newLayoutMacro, PageWrapper.PAGE_INFO_DISPLAY,
				pageInfoDisplay, getConfluencePage());
		MacroParser.setParameter(newLayoutMacro,
				PageWrapper.LIKES_AND_LABELS_DISPLAY, likesAndLabelsDisplay,
				getConfluencePage());
		MacroParser.setParameter(newLayoutMacro, PageWrapper.COMMENTS_DISPLAY,
				commentsDisplay, getConfluencePage());
		MacroParser.setParameter(newLayoutMacro, PageWrapper.TOOLBAR_DISPLAY,
				toolbarDisplay, getConfluencePage());
		MacroParser.setParameter(newLayoutMacro, PageWrapper.SIDEBAR_DISPLAY,
				sidebarDisplay, getConfluencePage());
		MacroParser.setParameter(newLayoutMacro, PRESENTATION_MODE_DISPLAY,
				presentationMode, getConfluencePage());
		MacroParser.setParameter(newLayoutMacro, AUTOMATIC_LAYOUT,
				automaticLayout, getConfluencePage());
		MacroParser.setParameter(newLayoutMacro, IGNORE_SECTIONS,
				ignoreSections, getConfluencePage());
		MacroParser.setBooleanParameter(newLayoutMacro, DEFER_LOADING_LABELS,
				deferLoadingLabels, getConfluencePage());
		MacroParser.replaceMacro(getConfluencePage(), existingLayout,
				newLayoutMacro, "Change page elements display", false);
		PageWrapper.resetCache();
	}

	protected void setLayoutMacro(MacroDefinition layoutMacro) {
		this.layoutMacro = layoutMacro;
	}

	public void setLayoutPage(Page layoutPage) {
		// The reference is stored in the form StorableArchitecturePageReference produces;
		// resetting the cache discards wrappers that hold the old layout.
		String data = StorableArchitecturePageReference.data(layoutPage);
		Confluence.setMetaData(getConfluencePage(), LAYOUT_PAGE_ID_KEY, data);
		PageWrapper.resetCache();
	}

	public void setMultiLevelMenu(boolean multiLevelMenu) throws Exception {
		Confluence.setMetaData(getConfluencePage(), MULTI_LEVEL_MENU_KEY,
				BravelixBoolean.valueFromBoolean(multiLevelMenu));
		PageWrapper.resetCache();
	}

	public void setOverrideLayout(boolean override) {
		Confluence.setMetaData(getConfluencePage(), LAYOUT_OVERRIDE_KEY,
				BravelixBoolean.valueFromBoolean(override));
		PageWrapper.resetCache();
	}

	protected void setPageId(long pageId) {
		this.pageId = pageId;
	}

	protected void setPageModificationTimeAtWrapperCreate(long time) {
		this.pageModificationTimeAtWrapperCreate = time;
	}

	protected void setPageVersion(int pageVersion) {
		this.pageVersion = pageVersion;
	}

	public void setRenderContext(boolean renderInViewPageContext)
			throws Exception {
		Confluence.setMetaData(getConfluencePage(), RENDER_CONTEXT_KEY,
				BravelixBoolean.valueFromBoolean(renderInViewPageContext));
		PageWrapper.resetCache();
	}

	public String textFromFirstBlockWithFullParagraphs() {
		// The first block whose rendered paragraphs hold non-blank text; a page without layers
		// uses its whole body as one block, and errors leave an empty result.
		if (NOT_SET.equals(blockParagraphText)) {
			blockParagraphText = "";
			try {
				for (MacroDefinition macro : blocksForced()) {
					Document dom = Jsoup.parse(Confluence.render(macro.getBodyText(),
							getConfluencePage()));
					blockParagraphText = BravelixString
							.trimToString(BravelixHTML.getText(dom, "p"));
					if (BravelixString.isSet(blockParagraphText)) {
						break;
					}
				}
			} catch (Exception ex) {
				BravelixLog.logWarning("Unable to render page "
						+ getConfluencePage()
						+ " due to the following exception:", ex);
			}
		}
		return blockParagraphText;
	}

	protected void updatePage(String storageFormat, String versionComment,
			boolean notifyWatchers) throws Exception {
		// Saves through Confluence.savePage and then clears initialized, so the next access
		// reloads the version and layout macro.
		AbstractPage abstractPage = getConfluencePage();
		Confluence.savePage(abstractPage, storageFormat, versionComment,
				notifyWatchers);
		setInitialized(false);
	}
}
