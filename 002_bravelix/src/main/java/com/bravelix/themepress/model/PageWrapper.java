/*
 * Wraps one Confluence page or blog post, identified by its id, and reads or edits the tree of
 * content-layer, content-column and content-block macros in its storage format. It also resolves
 * the layout page that applies to the page and merges the page's layers, columns and blocks with
 * the layout's, positioning them by each macro's position parameter. State is loaded lazily by
 * initializeFromPage, which the first getConfluencePage call triggers, and later methods build on
 * it. updatePage clears the initialized flag so the next access reloads it. Editing methods treat
 * the id "0" as the first element and create a default layer when the page has none. Setters that
 * change page metadata or the layout macro call PageWrapperCache.reset.
 */
package com.bravelix.themepress.model;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.confluence.MacroParser;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixMobile;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.core.util.BravelixString;
import com.bravelix.core.util.SafeId;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.SpaceCategorySettings;
import com.bravelix.themepress.util.ThemePress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;

/**
 * Wrapper around Confluence pages / blog posts that knows about content-layer,
 * content-column, and content-block macros. Instances are obtained through
 * PageWrapperCache.
 */
public class PageWrapper {

  /**
   * Macro names searched for in storage format. composeBlock, composeColumn and composeLayer take
   * the text after the first hyphen as the element type, so "content-block" gives "block".
   */
  public static final String LAYOUT_MACRO_KEY = "content-layout";
  public static final String LAYER_MACRO_KEY = "content-layer";
  public static final String COLUMN_MACRO_KEY = "content-column";
  public static final String BLOCK_MACRO_KEY = "content-block";
  /**
   * Parameter that marks a macro as coming from the layout page. The merge methods set it to
   * "true", and renderMacros sets it for the duration of a render.
   */
  public static final String FROM_LAYOUT_KEY = "from-layout";

  /**
   * Blocks with this name count as blocks too. Lookups by id fall back to them, and
   * blocksFromStorageFormat appends them after the plain content-block macros.
   */
  public static final String DEFERRED_LOADING_BLOCK_MACRO_KEY = "deferred-loading-content-block";
  /**
   * Page metadata key holding a boolean, read by getRenderInPageContext and written by
   * setRenderContext.
   */
  public static final String RENDER_CONTEXT_KEY = "render-context";

  /**
   * Parameter names on the layout macro. getLayoutMacroParameter reads them, and setContainerWidth
   * and setLayoutDisplayOptions write them.
   */
  public static final String CONTAINER_WIDTH = "container-width";
  public static final String BREADCRUMBS_DISPLAY = "breadcrumbs-display";
  public static final String PAGE_TITLE_DISPLAY = "page-title-display";
  public static final String PAGE_INFO_DISPLAY = "page-info-display";
  public static final String LIKES_AND_LABELS_DISPLAY = "likes-and-labels-display";
  public static final String COMMENTS_DISPLAY = "comments-display";
  public static final String PRESENTATION_MODE_DISPLAY = "presentation-mode-display";

  /**
   * The id parameter identifies layers, columns and blocks. Editing methods treat the value "0" as
   * the first element on the page.
   */
  public static final String ID_PARAM = "id";
  public static final String NAME_PARAM = "name";

  /**
   * Position values on layout layers, columns and blocks. getLayerMacros drops "ignore", sorts
   * "top" and "bottom" into their own lists and treats any other value, including none, as merge.
   */
  public static final String POSITION_PARAM = "position";
  public static final String POSITION_TOP = "top";
  public static final String POSITION_MERGE = "merge";
  public static final String POSITION_BOTTOM = "bottom";
  public static final String POSITION_IGNORE = "ignore";

  /**
   * Display values used as fallbacks by the display getters when no layout macro applies to the
   * page.
   */
  public static final String PAGE_ELEMENT_DISPLAY_HEADER = "header";
  public static final String PAGE_ELEMENT_DISPLAY_HIDE = "hide";
  public static final String PAGE_ELEMENT_DISPLAY_INTEGRATED = "integrated";
  public static final String PAGE_ELEMENT_DISPLAY_LAYER = "layer";

  /**
   * Column parameters that mergeColumns copies from the layout column. Widths written in this file
   * are percentages with a trailing "%", for example "25.0%".
   */
  public static final String WIDTH_PARAM = "width";
  public static final String ALTERNATE_STYLE = "alternate-style";
  public static final String MOBILE_HIDE = "mobile-hide";

  /**
   * The main-column parameter is set to "true" only on the merged widest column in mergeLayers.
   */
  public static final String ARCHITECT_PAGE = "architect-page";
  public static final String MAIN_COLUMN_PARAM = "main-column";

  /**
   * Page metadata keys. The first holds the boolean read by getOverridesLayout. The second holds
   * the stored layout page reference read by getLayoutPageOverride and written by setLayoutPage.
   */
  public static final String LAYOUT_OVERRIDE_KEY = "com.bravelix.themepress.layout.override";
  public static final String LAYOUT_PAGE_ID_KEY = "com.bravelix.themepress.layout.page.id";
  /**
   * Body text of the placeholder block in fakeLayerMacro. fakeLayerComponents splits the rendered
   * layer at this marker.
   */
  public static final String FAKE_LAYER_DELIM = ":::::";

  /**
   * Identity of the wrapped content. getConfluencePage fetches the content anew on every call from
   * this id and pageVersion.
   */
  protected long pageId;
  /**
   * Set at the start of initializeFromPage and cleared by updatePage, so the page is reloaded
   * after it is saved.
   */
  protected boolean initialized;

  /**
   * Version chosen for the current request in initializeFromPage. A value of 0 makes isInitialized
   * report false, so loading is retried.
   */
  protected int pageVersion;
  /**
   * Compared with the page's last modification date in isStale. Only its setter assigns it.
   */
  protected long pageModificationTimeAtWrapperCreate;
  /**
   * Layout macro that applies to this page, either read from the page itself or from its layout
   * page. It is null when neither has one.
   */
  protected MacroDefinition layoutMacro;

  /**
   * Cached content-layer macros of this page. The field is null until getLayerMacros fills it, and
   * initializeFromPage resets it to null.
   */
  protected List<MacroDefinition> layerMacros;
  /**
   * Layout layers split by position, filled together with layerMacros in getLayerMacros, and
   * already passed through fixArchitectLayer.
   */
  protected List<MacroDefinition> layoutLayerTopMacros;
  protected List<MacroDefinition> layoutLayerMergeMacros;
  protected List<MacroDefinition> layoutLayerBottomMacros;
  /**
   * Cached override id. null means not yet resolved, an empty string means no override was found,
   * and any other value is the id of the layout page.
   */
  protected String layoutPageId;
  /**
   * Lazily resolved wrappers for the layout page and for that layout's ".mobile.phone" version.
   */
  protected PageWrapper layoutPageWrapper;
  protected PageWrapper mobilePhoneLayoutPageWrapper;

  /**
   * The constructors only record the id. Callers obtain instances through the static get methods,
   * which go through PageWrapperCache.
   */
  protected PageWrapper(AbstractPage confluencePage) {
    setPageId(confluencePage.getId());
  }

  protected PageWrapper(String pageIdAsString) {
    setPageId(Long.parseLong(pageIdAsString));
  }

  /**
   * Get cached PageWrapper or create one on demand.
   */
  public static PageWrapper get(AbstractPage confluencePage) {
    // A null page gives null without touching the cache. A cache failure is logged and also gives
    // null, so callers must check for null.
    try {
      return confluencePage == null
          ? null
          : PageWrapperCache.getPageWrapper(confluencePage);
    } catch (ExecutionException ex) {
      BravelixLog.logError("Couldn't retrieve Page Wrapper object from cache.", ex);
      return null;
    }
  }

  /**
   * Get cached PageWrapper or create one on demand.
   */
  public static PageWrapper get(String pageIdAsString) {
    // The id string is resolved to a page or blog post first; whatever that lookup returns goes
    // through the null check in get(AbstractPage).
    return PageWrapper.get(Confluence.getPageOrBlogPost(pageIdAsString));
  }

  /**
   * Returns null when no wrapper can be obtained; otherwise it returns the layout page chosen by
   * getLayoutPage.
   */
  public static Page getLayout(AbstractPage abstractPage) {
    PageWrapper wrapper = PageWrapper.get(abstractPage);
    return wrapper == null ? null : wrapper.getLayoutPage();
  }

  /**
   * Returns the mobile phone version if one exist otherwise null.
   */
  public static Page getMobilePhoneVersion(AbstractPage aPage) {
    // Returns null when no wrapper can be obtained; otherwise it looks for a page titled with the
    // ".mobile.phone" suffix in the same space.
    PageWrapper wrapper = PageWrapper.get(aPage);
    return wrapper == null ? null : wrapper.getMobilePhoneVersion();
  }

  /**
   * Storage format of the given macro with fresh ids on all layer, column and
   * block macros within it.
   */
  public static String refreshIds(AbstractPage abstractPage, MacroDefinition macro)
      throws Exception {
    // Converts the macro, with its body, to storage format and then gives every nested layer,
    // column and block a new id.
    return PageWrapper.refreshIds(abstractPage, MacroParser.macroAsStorageFormat(
        abstractPage, macro));
  }

  public static String refreshIds(AbstractPage abstractPage, String storageFormat)
      throws Exception {
    // Runs in the order layers, columns, blocks, deferred blocks. Each pass works on the previous
    // pass's output, so macros nested inside a layer that was just given a new id are still found
    // and get their own new ids.
    storageFormat = PageWrapper.refreshIds(abstractPage, storageFormat,
        PageWrapper.LAYER_MACRO_KEY);
    storageFormat = PageWrapper.refreshIds(abstractPage, storageFormat,
        PageWrapper.COLUMN_MACRO_KEY);
    storageFormat = PageWrapper.refreshIds(abstractPage, storageFormat,
        PageWrapper.BLOCK_MACRO_KEY);
    storageFormat = PageWrapper.refreshIds(abstractPage, storageFormat,
        PageWrapper.DEFERRED_LOADING_BLOCK_MACRO_KEY);
    return storageFormat;
  }

  public static String refreshIds(AbstractPage abstractPage, String storageFormat,
      String macroName) throws Exception {
    // The matching macros are extracted from the input once. Each one is cloned, given a fresh
    // SafeId, and swapped into the string as it is being rewritten, so the other macros keep their
    // positions.
    for (MacroDefinition macro : MacroParser.extractMacrosFromStorageFormat(abstractPage,
        storageFormat, macroName)) {
      MacroDefinition newMacro = MacroParser.clone(macro);
      MacroParser.setParameter(newMacro, PageWrapper.ID_PARAM, SafeId.safeId(),
          abstractPage);
      storageFormat = MacroParser.replaceMacroInStorageFormat(abstractPage,
          storageFormat, macro, newMacro);
    }

    return storageFormat;
  }

  /**
   * Creates a block from the default "block" contents and inserts it next to the given block.
   * Returns the id of the new block.
   */
  public String addBlock(String relativeToBlockId, boolean before)
      throws Exception {
    MacroDefinition newBlock = composeBlock();
    addBlock(newBlock, relativeToBlockId, before);
    return getId(newBlock);
  }

  public void addBlock(MacroDefinition newBlock, String relativeToBlockId,
      boolean before) throws Exception {
    // The id "0" becomes the first block on the page, after a default layer has been created if
    // the page had none.
    relativeToBlockId = ensureBlock(relativeToBlockId);
    MacroDefinition relativeToBlock = block(relativeToBlockId);
    // A block that is not found is only recovered from when the page has no layers. ensureLayer
    // then wraps the body in a default layer, and that layer's first block becomes the anchor.
    if (relativeToBlock == null && !hasLayerMacros()) {
      ensureLayer();
      relativeToBlock = blocks().get(0);
    }
    // An unknown id on a page that already has layers ends in an exception rather than an
    // insertion at an arbitrary place.
    if (relativeToBlock == null)
      throw new Exception("Couldn't find block: " + relativeToBlockId
          + " on page " + getConfluencePage());
    MacroParser.insertMacro(getConfluencePage(), newBlock, relativeToBlock, before);
  }

  /**
   * Appends a default block to the end of the column's body and replaces the old column macro with
   * the edited clone.
   */
  public String addBlockToColumn(String columnId) throws Exception {
    columnId = ensureColumn(columnId);
    MacroDefinition column = column(columnId);
    if (column == null)
      throw new Exception("Couldn't find column: " + columnId + " on page "
          + getConfluencePage());
    // The column is cloned so the unedited original can still be matched when replaceMacro swaps
    // it out.
    MacroDefinition newColumn = MacroParser.clone(column);

    MacroDefinition block = composeBlock();
    MacroParser.setBody(newColumn, newColumn.getBodyText()
        + MacroParser.macroAsStorageFormat(getConfluencePage(), block));
    MacroParser.replaceMacro(getConfluencePage(), column, newColumn,
        "block added", false);

    return getId(block);
  }

  public String addColumn(String relativeToColumnId, boolean before)
      throws Exception {
    // Creates a default column and inserts it next to the given column. Returns the new column's
    // id.
    MacroDefinition newColumn = composeColumn();
    addColumn(newColumn, relativeToColumnId, before);
    return getId(newColumn);
  }

  public void addColumn(MacroDefinition newColumn, String relativeToColumnId,
      boolean before) throws Exception {
    relativeToColumnId = ensureColumn(relativeToColumnId);
    MacroDefinition relativeToColumn = column(relativeToColumnId);
    if (relativeToColumn == null && !hasLayerMacros()) {
      ensureLayer();
      relativeToColumn = columns().get(0);
    }
    if (relativeToColumn == null)
      throw new Exception("Couldn't find column: " + relativeToColumnId
          + " on page " + getConfluencePage());

    // Unlike addBlock, this builds the whole new body in memory: it inserts the column, rebalances
    // the widths and then saves once with the comment "column added".
    String newBody = Confluence.getBodyAsString(getConfluencePage());
    newBody = MacroParser.insertMacroIntoStorageFormat(getConfluencePage(),
        newBody, newColumn, relativeToColumn, before);
    // The rebalance gives the new column a width and rescales the others, so every layer's widths
    // add up to 100% again.
    newBody = rebalanceColumnsFromStorageFormat(newBody);
    updatePage(newBody, "column added", false);
  }

  public String addColumnToLayer(String layerId) throws Exception {
    // Works like addBlockToColumn one level up. The new column is appended to the end of the
    // layer's body, and only that layer's columns are rebalanced.
    layerId = ensureLayer(layerId);
    MacroDefinition layer = layer(layerId);
    if (layer == null)
      throw new Exception("Couldn't find layer: " + layerId + " on page "
          + getConfluencePage());
    MacroDefinition newLayer = MacroParser.clone(layer);

    MacroDefinition column = composeColumn();
    String newBody = newLayer.getBodyText()
        + MacroParser.macroAsStorageFormat(getConfluencePage(), column);
    // The layer body holds no layer macros, so rebalanceColumnsFromStorageFormat treats it as a
    // single set of columns.
    newBody = rebalanceColumnsFromStorageFormat(newBody);
    MacroParser.setBody(newLayer, newBody);
    MacroParser.replaceMacro(getConfluencePage(), layer, newLayer,
        "column added", false);

    return getId(column);
  }

  public String addLayer(String relativeToLayerId, String layerType,
      boolean before) throws Exception {
    // layerType picks the file of default contents, while the element type stays "layer".
    MacroDefinition newLayer = composeLayer(layerType);
    addLayer(newLayer, relativeToLayerId, before);
    return getId(newLayer);
  }

  public void addLayer(MacroDefinition newLayer, String relativeToLayerId,
      boolean before) throws Exception {
    relativeToLayerId = ensureLayer(relativeToLayerId);
    MacroDefinition relativeToLayer = layer(relativeToLayerId);
    // Falls back in two steps: an unknown id uses the page's last layer. If there is no layer at
    // all, a default layer is created and then used as the anchor.
    if (relativeToLayer == null)
      relativeToLayer = MacroParser.lastMacro(getConfluencePage(),
          PageWrapper.LAYER_MACRO_KEY);
    if (relativeToLayer == null) {
      ensureLayer();
      relativeToLayer = MacroParser.lastMacro(getConfluencePage(),
          PageWrapper.LAYER_MACRO_KEY);
    }
    MacroParser.insertMacro(getConfluencePage(), newLayer, relativeToLayer, before);
  }

  public MacroDefinition block(String id) throws XhtmlException {
    // Also finds a deferred-loading block with this id, through the fallback in contentMacro.
    MacroDefinition block = contentMacro(PageWrapper.BLOCK_MACRO_KEY, id);
    return block;
  }

  public MacroDefinition blockFromStorageFormat(String storageFormat, String id)
      throws XhtmlException {
    MacroDefinition block = contentMacroFromStorageFormat(storageFormat,
        PageWrapper.BLOCK_MACRO_KEY, id);
    return block;
  }

  public List<String> blockIds() throws XhtmlException {
    // Ids come in the order of blocksFromStorageFormat: all plain blocks first, then all
    // deferred-loading blocks.
    List<String> blocks = new ArrayList<String>();
    for (MacroDefinition block : blocks()) {
      blocks.add(getId(block));
    }
    return blocks;
  }

  public String blockName(String blockId) throws XhtmlException {
    MacroDefinition block = block(blockId);
    return block == null ? null : getName(block);
  }

  /**
   * Parses the page's current body on every call; nothing is cached.
   */
  public List<MacroDefinition> blocks() throws XhtmlException {
    return blocksFromStorageFormat(Confluence.getBodyAsString(getConfluencePage()));
  }

  public List<MacroDefinition> blocksForced() throws Exception {
    // When the page has no blocks, the list gets one block that wraps the whole body with a fresh
    // id. It is not saved. composeBlockMacro throws if the page already has layers.
    List<MacroDefinition> blocks = blocks();
    if (blocks.isEmpty())
      blocks.add(composeBlockMacro());
    return blocks;
  }

  public List<MacroDefinition> blocksFromStorageFormat(String storageFormat)
      throws XhtmlException {
    // Returns plain content-block macros followed by deferred-loading ones, so document order
    // between the two kinds is not kept.
    List<MacroDefinition> blocks = contentMacrosFromStorageFormat(storageFormat,
        PageWrapper.BLOCK_MACRO_KEY);
    blocks.addAll(contentMacrosFromStorageFormat(storageFormat,
        PageWrapper.DEFERRED_LOADING_BLOCK_MACRO_KEY));
    return blocks;
  }

  public MacroDefinition column(String id) throws XhtmlException {
    return contentMacro(PageWrapper.COLUMN_MACRO_KEY, id);
  }

  public MacroDefinition macroWithId(String id, List<MacroDefinition> macros) {
    // An unset id matches nothing. Otherwise the first macro in the list whose id parameter equals
    // the given id is returned.
    if (!BravelixString.isSet(id))
      return null;
    for (MacroDefinition macro : macros) {
      if (id.equals(getId(macro)))
        return macro;
    }
    return null;
  }

  public MacroDefinition columnFromStorageFormat(String storageFormat, String id)
      throws XhtmlException {
    return contentMacroFromStorageFormat(storageFormat, PageWrapper.COLUMN_MACRO_KEY,
        id);
  }

  public float columnWidth(MacroDefinition columnMacro) {
    // Unsized columns count as widths at or below 0.001 in rebalanceColumns and as width 0 in
    // widestColumn.
    String widthString = MacroParser.getStringParameter(columnMacro,
        PageWrapper.WIDTH_PARAM);
    return BravelixNumber.parseFloat(widthString);
  }

  public List<MacroDefinition> columns() throws XhtmlException {
    return contentMacros(PageWrapper.COLUMN_MACRO_KEY);
  }

  public List<MacroDefinition> columnsFromStorageFormat(String storageFormat)
      throws XhtmlException {
    return contentMacrosFromStorageFormat(storageFormat,
        PageWrapper.COLUMN_MACRO_KEY);
  }

  public MacroDefinition composeBlock() throws Exception {
    // Looks up the default contents named "block" and returns its first content-block macro with
    // fresh ids.
    return composePageElement(BLOCK_MACRO_KEY.substring(BLOCK_MACRO_KEY.indexOf('-') + 1));
  }

  public MacroDefinition composeBlockMacro() throws Exception {
    // Refuses to run on a page with layers, because the block it builds would wrap the entire
    // body, layers included.
    if (hasLayerMacros())
      throw new XhtmlException("Compose block called on page that already has layers: "
          + getConfluencePage());
    return composeBlockMacro(Confluence.getBodyAsString(getConfluencePage()));
  }

  public MacroDefinition composeBlockMacro(String storageFormat)
      throws Exception {
    // Builds a content-block with a fresh id whose body is the given storage format unchanged.
    MacroDefinition newBlockMacro = new MacroDefinition();
    MacroParser.setName(newBlockMacro, PageWrapper.BLOCK_MACRO_KEY);
    MacroParser.setParameter(newBlockMacro, PageWrapper.ID_PARAM,
        SafeId.safeId(), getConfluencePage());
    MacroParser.setBody(newBlockMacro, storageFormat);
    return newBlockMacro;
  }

  public MacroDefinition composeColumn() throws Exception {
    return composePageElement(COLUMN_MACRO_KEY.substring(COLUMN_MACRO_KEY.indexOf('-') + 1));
  }

  public MacroDefinition composeColumnMacro(String storageFormat)
      throws Exception {
    // Same as composeBlockMacro, but the result is a content-column.
    MacroDefinition newColumnMacro = new MacroDefinition();
    MacroParser.setName(newColumnMacro, PageWrapper.COLUMN_MACRO_KEY);
    MacroParser.setParameter(newColumnMacro, PageWrapper.ID_PARAM,
        SafeId.safeId(), getConfluencePage());
    MacroParser.setBody(newColumnMacro, storageFormat);
    return newColumnMacro;
  }

  public MacroDefinition composeDefaultLayer() throws Exception {
    // Wraps the whole current body in a block, that block in a column and the column in a layer.
    // The layer then gets the id generated first, replacing the one composeLayerMacro gave it.
    String newLayerId = SafeId.safeId();
    MacroDefinition newBlockMacro = composeBlockMacro();
    MacroDefinition newColumnMacro = composeColumnMacro(Confluence.macroToStorageFormat(newBlockMacro,
        getConfluencePage()));
    MacroDefinition newLayerMacro = composeLayerMacro(Confluence.macroToStorageFormat(newColumnMacro,
        getConfluencePage()));
    MacroParser.setParameter(newLayerMacro, PageWrapper.ID_PARAM, newLayerId,
        getConfluencePage());
    return newLayerMacro;
  }

  public MacroDefinition composeLayer(String layerType) throws Exception {
    // The element type is "layer", while layerType names the default-contents file, so several
    // layer templates all yield a content-layer macro.
    return composePageElement(LAYER_MACRO_KEY.substring(LAYER_MACRO_KEY.indexOf('-') + 1),
        layerType);
  }

  public MacroDefinition composeLayerMacro(String storageFormat)
      throws Exception {
    // Same as composeBlockMacro, but the result is a content-layer.
    MacroDefinition newLayerMacro = new MacroDefinition();
    MacroParser.setName(newLayerMacro, PageWrapper.LAYER_MACRO_KEY);
    MacroParser.setParameter(newLayerMacro, PageWrapper.ID_PARAM,
        SafeId.safeId(), getConfluencePage());
    MacroParser.setBody(newLayerMacro, storageFormat);
    return newLayerMacro;
  }

  public MacroDefinition composePageElement(String type) throws Exception {
    return composePageElement(type, type);
  }

  public MacroDefinition composePageElement(String type, String filename)
      throws Exception {
    // Loads the default wiki markup for the file name, converts it to storage format and gives
    // every layer, column and block in it a new id. It then returns the first macro named
    // "content-" plus the type; an empty result throws from get(0).
    String wikiMarkup = BravelixPageElementDefaults.getDefaultPageContents(filename);
    String renderedContent = Confluence.migrateWikiMarkupToStorage(wikiMarkup,
        getConfluencePage());
    renderedContent = refreshIds(getConfluencePage(), renderedContent);
    List<MacroDefinition> elements = contentMacrosFromStorageFormat(
        renderedContent, "content-" + type);
    return elements.get(0);
  }

  public MacroDefinition contentMacro(String macroName, String id)
      throws XhtmlException {
    // A page that cannot be loaded gives null. For blocks, a deferred-loading block with the same
    // id is tried when no plain block matches.
    if (!hasConfluencePage())
      return null;
    MacroDefinition macro = MacroParser.firstMacro(getConfluencePage(),
        macroName, "id", id);
    if (macro == null && BLOCK_MACRO_KEY.equals(macroName)) {
      macro = MacroParser.firstMacro(getConfluencePage(),
          DEFERRED_LOADING_BLOCK_MACRO_KEY, "id", id);
    }
    return macro;
  }

  public MacroDefinition contentMacroFromStorageFormat(String storageFormat,
      String macroName, String id) throws XhtmlException {
    // Same lookup as contentMacro, but against the given storage string instead of the saved page
    // body.
    if (!hasConfluencePage())
      return null;
    MacroDefinition macro = MacroParser.firstMacroFromStorageFormat(
        getConfluencePage(), storageFormat, macroName, "id", id);
    if (macro == null && BLOCK_MACRO_KEY.equals(macroName)) {
      macro = MacroParser.firstMacroFromStorageFormat(getConfluencePage(),
          storageFormat, DEFERRED_LOADING_BLOCK_MACRO_KEY, "id", id);
    }
    return macro;
  }

  public List<MacroDefinition> contentMacros(String macroName)
      throws XhtmlException {
    // A page that cannot be loaded gives an empty list instead of null.
    if (!hasConfluencePage())
      return new ArrayList<MacroDefinition>();
    return MacroParser.extractMacros(getConfluencePage(), macroName);
  }

  public List<MacroDefinition> contentMacrosFromStorageFormat(
      String storageFormat, String macroName) throws XhtmlException {
    // The page is only used here as context for parsing; the macros come from the given string.
    if (!hasConfluencePage())
      return new ArrayList<MacroDefinition>();
    return MacroParser.extractMacrosFromStorageFormat(getConfluencePage(),
        storageFormat, macroName);
  }

  /**
   * Return the part of the display title after its third dot, or "Default" if
   * there is none.
   */
  public String displayableArchitectPageTitle() {
    // Returns an empty string when the page cannot be loaded.
    if (!hasConfluencePage())
      return "";
    getConfluencePage().getDisplayTitle();
    String trimmedPageTitle = getConfluencePage().getDisplayTitle();

    // Strips everything up to the first dot three times, for example "x.bravelix.layout.Home"
    // becomes "bravelix.layout.Home", then "layout.Home", then "Home". A title with fewer than
    // three dots, such as "a.b.c", ends as "Default".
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

  public String duplicateBlock(String relativeToBlockId) throws Exception {
    // Copies the block with fresh ids on it and on everything nested in it, then inserts the copy
    // directly after the original. Returns the copy's id.
    relativeToBlockId = ensureBlock(relativeToBlockId);
    MacroDefinition relativeToBlock = block(relativeToBlockId);
    if (relativeToBlock == null)
      throw new Exception("Couldn't find block: " + relativeToBlockId
          + " on page " + getConfluencePage());
    String storageFormat = refreshIds(getConfluencePage(), relativeToBlock);
    List<MacroDefinition> newBlocks = blocksFromStorageFormat(storageFormat);
    MacroDefinition newBlock = newBlocks.get(0);
    addBlock(newBlock, relativeToBlockId, false);
    return getId(newBlock);
  }

  public String duplicateColumn(String relativeToColumnId) throws Exception {
    // The copy is placed after the original through addColumn, so widths are rebalanced and the
    // page is saved once.
    relativeToColumnId = ensureColumn(relativeToColumnId);
    MacroDefinition relativeToColumn = column(relativeToColumnId);
    if (relativeToColumn == null)
      throw new Exception("Couldn't find column: " + relativeToColumnId
          + " on page " + getConfluencePage());
    String storageFormat = refreshIds(getConfluencePage(), relativeToColumn);
    List<MacroDefinition> newColumns = columnsFromStorageFormat(storageFormat);
    MacroDefinition newColumn = newColumns.get(0);
    addColumn(newColumn, relativeToColumnId, false);
    return getId(newColumn);
  }

  public String duplicateLayer(String relativeToLayerId) throws Exception {
    // The copy of the layer, with new ids on its columns and blocks, is placed directly after the
    // original.
    relativeToLayerId = ensureLayer(relativeToLayerId);
    MacroDefinition relativeToLayer = layer(relativeToLayerId);
    if (relativeToLayer == null)
      throw new Exception("Couldn't find layer: " + relativeToLayerId
          + " on page " + getConfluencePage());
    String storageFormat = refreshIds(getConfluencePage(), relativeToLayer);
    List<MacroDefinition> newLayers = layersFromStorageFormat(storageFormat);
    MacroDefinition newLayer = newLayers.get(0);
    addLayer(newLayer, relativeToLayerId, false);
    return getId(newLayer);
  }

  public String ensureBlock(String blockId) throws Exception {
    // Only the id "0" is resolved. Any other id, including one that does not exist, is returned
    // unchanged.
    if (!"0".equals(blockId))
      return blockId;
    ensureLayer();
    return getId(blocks().get(0));
  }

  public String ensureColumn(String columnId) throws Exception {
    // Only "0" is replaced, by the id of the first column after ensureLayer has run.
    if (!"0".equals(columnId))
      return columnId;
    ensureLayer();
    return getId(columns().get(0));
  }

  public String ensureLayer() throws Exception {
    // With a null id, a page that already has layers gets null back. Only pages without layers get
    // a real id, the id of the new default layer.
    return ensureLayer(null);
  }

  public String ensureLayer(String existingLayerId) throws Exception {
    // When the page has layers, "0" maps to the first layer's id and any other id is returned as
    // given.
    if (!layers().isEmpty()) {
      return "0".equals(existingLayerId) ? getId(layers().get(0))
          : existingLayerId;
    }
    // A page the current user cannot edit is left alone, and "-1" is returned in place of an id.
    if (!Confluence.canEdit(getConfluencePage())) {
      return "-1";
    }

    // The whole existing body becomes a single default layer, column and block, and is saved
    // without a version comment.
    MacroDefinition newLayerMacro = composeDefaultLayer();
    updatePage(Confluence.macroAsStorage(getConfluencePage(), newLayerMacro),
        null, false);
    return getId(newLayerMacro);
  }

  public MacroDefinition fixArchitectLayer(MacroDefinition layerMacro) {
    // Works on a clone so the layout's own macro objects stay unchanged. Expects
    // getLayoutPageWrapper to be non-null.
    MacroDefinition fixedLayer = MacroParser.clone(layerMacro);
    String fixedStorage = fixArchitectPageAttachmentReferences(
        (Page) getLayoutPageWrapper().getConfluencePage(),
        fixedLayer.getBodyText());
    MacroParser.setBody(fixedLayer, fixedStorage);
    return fixedLayer;
  }

  /**
   * Puts an ri:page reference to the architect page inside each self-closing
   * ri:attachment element, so that attachment references still point to the
   * architect page when its layers are inserted into another page.
   */
  public String fixArchitectPageAttachmentReferences(Page architectPage,
      String storageFormat) {
    // The regex matches only self-closing ri:attachment elements that have ri:filename directly
    // after the tag name. Attachments that already hold a child reference are left unchanged. The
    // title and space key are HTML-encoded, so a quote in the architect page title stays inside
    // the attribute.
    return storageFormat.replaceAll(
        "(?s)(<\\s*ri:attachment\\s+ri:filename=['\"][^'^\"]+['\"])\\s*/>",
        "$1" + Matcher.quoteReplacement("><ri:page ri:content-title=\""
            + HtmlUtil.htmlEncode(architectPage.getTitle())
            + "\" ri:space-key=\"" + HtmlUtil.htmlEncode(Confluence.getSpaceKey(architectPage))
            + "\"/></ri:attachment>"));
  }

  public MacroDefinition getAppliedLayoutMacro() {
    // Triggers loading if needed; the result is null when neither the page nor its layout page has
    // a content-layout macro.
    initializeFromPage();
    return layoutMacro;
  }

  public List<MacroDefinition> blockMacros(MacroDefinition columnMacro) {
    // Parsing errors are logged and give an empty list, so callers can iterate without a try
    // block.
    try {
      return blocksFromStorageFormat(columnMacro.getBodyText());
    } catch (XhtmlException ex) {
      BravelixLog.logError("Unable to extract block macros from column.", ex);
      return new ArrayList<MacroDefinition>();
    }
  }

  public String getBreadcrumbsDisplay() {
    // Until a layout macro applies, breadcrumbs default to the header display.
    return getLayoutMacroParameter(PageWrapper.BREADCRUMBS_DISPLAY,
        PAGE_ELEMENT_DISPLAY_HEADER);
  }

  public MacroDefinition columnMacroForBlock(String blockID) throws Exception {
    // The placeholder id "0" has no column. Otherwise every column on the page, nested ones
    // included, is searched for a block whose trimmed id matches.
    if ("0".equals(blockID))
      return null;
    for (MacroDefinition pageColumn : columns()) {
      for (MacroDefinition pageBlock : blockMacros(pageColumn)) {
        String pageID = BravelixString.trimToString(MacroParser.getStringParameter(
            pageBlock, "id"));
        if (pageID.equals(blockID))
          return pageColumn;
      }
    }
    return null;
  }

  public List<MacroDefinition> columnMacros(MacroDefinition layerMacro) {
    // Parsing errors are logged and give an empty list.
    try {
      return columnsFromStorageFormat(layerMacro.getBodyText());
    } catch (XhtmlException ex) {
      BravelixLog.logError("Unable to extract column macros from layer.", ex);
      return new ArrayList<MacroDefinition>();
    }
  }

  public String getCommentsDisplay() {
    // Without an applied layout macro, comments default to the layer display.
    return getLayoutMacroParameter(PageWrapper.COMMENTS_DISPLAY,
        PAGE_ELEMENT_DISPLAY_LAYER);
  }

  public AbstractPage getConfluencePage() {
    // Loading runs first so that pageVersion is set. The page is then fetched again by id and
    // narrowed to that version on every call.
    initializeFromPage();
    return (AbstractPage) Confluence.getPageVersion(
        Confluence.getPageOrBlogPost(getPageId()), getPageVersion());
  }

  public String getContainerWidth() {
    // The empty string means no container width when no layout macro applies.
    return getLayoutMacroParameter(PageWrapper.CONTAINER_WIDTH, "");
  }

  public Page getDesktopVersion() {
    // Looks up the page titled without the ".mobile.phone" suffix in the same space.
    return Confluence.getPage(getSpace(), getDesktopVersionPageTitle());
  }

  public String getDesktopVersionPageTitle() {
    // For example, "Home.mobile.phone" gives "Home". Titles without the suffix come back
    // unchanged, and an unloaded page gives an empty string.
    String title = hasConfluencePage()
        ? Confluence.getTitle(getConfluencePage())
        : "";
    return isMobilePhoneVersion()
        ? title.substring(0, title.lastIndexOf(".mobile.phone"))
        : title;
  }

  public String getId(MacroDefinition macro) {
    // The result is the raw id parameter; callers that compare ids trim it first.
    return MacroParser.getStringParameter(macro, PageWrapper.ID_PARAM);
  }

  public void setId(MacroDefinition macro, String value,
      AbstractPage abstractPage) throws Exception {
    MacroParser.setParameter(macro, PageWrapper.ID_PARAM, value, abstractPage);
  }

  public boolean isFromLayout(MacroDefinition macro) {
    // True only when the from-layout parameter parses as a true boolean.
    return BravelixBoolean.booleanValue(MacroParser.getStringParameter(macro,
        PageWrapper.FROM_LAYOUT_KEY));
  }

  public List<MacroDefinition> getLayoutLayerBottomMacros() {
    // On a phone with a mobile layout, the mobile layout's lists are used. Otherwise
    // getLayerMacros fills all three position lists the first time one is needed.
    if (BravelixMobile.isPhone() && hasMobilePhoneLayout()) {
      return getMobilePhoneLayoutPageWrapper().getLayoutLayerBottomMacros();
    }
    if (layoutLayerBottomMacros == null)
      getLayerMacros();
    return layoutLayerBottomMacros;
  }

  public List<MacroDefinition> getLayoutLayerMergeMacros() {
    // Same delegation and lazy fill as getLayoutLayerBottomMacros, for the merge list.
    if (BravelixMobile.isPhone() && hasMobilePhoneLayout()) {
      return getMobilePhoneLayoutPageWrapper().getLayoutLayerMergeMacros();
    }
    if (layoutLayerMergeMacros == null)
      getLayerMacros();
    return layoutLayerMergeMacros;
  }

  public List<MacroDefinition> getLayoutLayerTopMacros() {
    // Same delegation and lazy fill as getLayoutLayerBottomMacros, for the top list.
    if (BravelixMobile.isPhone() && hasMobilePhoneLayout()) {
      return getMobilePhoneLayoutPageWrapper().getLayoutLayerTopMacros();
    }
    if (layoutLayerTopMacros == null)
      getLayerMacros();
    return layoutLayerTopMacros;
  }

  public PageWrapper getLayoutPageWrapper() {
    // Falls back to the default layout from the theme settings when no layout page resolves. The
    // result is cached for the wrapper's life.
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
    // Resolved only once a layout wrapper exists and its page has a ".mobile.phone" sibling. Until
    // then it stays null and is looked up again on the next call.
    if (mobilePhoneLayoutPageWrapper == null
        && getLayoutPageWrapper() != null) {
      Page mobilePhoneVersion = getLayoutPageWrapper().getMobilePhoneVersion();
      if (mobilePhoneVersion != null) {
        mobilePhoneLayoutPageWrapper = get(mobilePhoneVersion);
      }
    }

    return mobilePhoneLayoutPageWrapper;
  }

  public List<MacroDefinition> getLayerMacros() {
    // layerMacros is assigned before the layout wrapper is asked for its layers. If that wrapper
    // is this same object, as for a layout page, the nested call returns at once instead of
    // recursing.
    if (layerMacros == null) {
      try {
        layerMacros = layers();
        List<MacroDefinition> layoutLayers = getLayoutPageWrapper() == null
            ? new ArrayList<MacroDefinition>()
            : getLayoutPageWrapper().getLayerMacros();
        layoutLayerTopMacros = new ArrayList<MacroDefinition>();
        layoutLayerMergeMacros = new ArrayList<MacroDefinition>();
        layoutLayerBottomMacros = new ArrayList<MacroDefinition>();
        // Each layout layer is copied through fixArchitectLayer so its attachments still resolve
        // on this page. Layers with no position or an unknown one go to the merge list.
        for (MacroDefinition layoutLayer : layoutLayers) {
          String position = MacroParser.getStringParameter(layoutLayer,
              PageWrapper.POSITION_PARAM);
          if (PageWrapper.POSITION_IGNORE.equals(position))
            continue;
          MacroDefinition fixedLayer = fixArchitectLayer(layoutLayer);
          if (PageWrapper.POSITION_TOP.equals(position)) {
            layoutLayerTopMacros.add(fixedLayer);
          } else if (PageWrapper.POSITION_BOTTOM.equals(position)) {
            layoutLayerBottomMacros.add(fixedLayer);
          } else {
            layoutLayerMergeMacros.add(fixedLayer);
          }
        }
      } catch (XhtmlException ex) {
        // On a parsing error, the layers become an empty list so later calls return that list
        // instead of retrying.
        BravelixLog.logError(
            "Failed to extract content-layer macros from "
                + getConfluencePage(), ex);
        this.layerMacros = new ArrayList<MacroDefinition>();
      }
    }
    return layerMacros;
  }

  public MacroDefinition getLayoutMacroFromContent() throws XhtmlException {
    // Only the first content-layout macro on the page is used.
    if (!hasConfluencePage())
      return null;
    return MacroParser.firstMacro(getConfluencePage(),
        PageWrapper.LAYOUT_MACRO_KEY);
  }

  public String getLayoutMacroParameter(String paramKey,
      String defaultWhenNoLayoutExists) {
    // The fallback is used only when no layout macro applies. A layout macro that lacks the
    // parameter still goes through MacroParser.
    return hasAppliedLayoutMacro() ? MacroParser.getStringParameter(
        getAppliedLayoutMacro(), paramKey) : defaultWhenNoLayoutExists;
  }

  /**
   * The layout page to use for this abstractPage. This is the abstractPage
   * itself if it is itself a layout. Otherwise the override, if one is set, or
   * else the Architect layout page for the space.
   */
  public Page getLayoutPage() {
    // Resolves the layout in this order: the page itself if it is a layout, none for other
    // architect pages, the desktop page's layout for mobile phone pages, then the page override,
    // then the space's architect page matched by ".bravelix.layout.".
    AbstractPage abstractPage = getConfluencePage();
    if (abstractPage == null)
      return null;
    if (ThemePress.isLayoutPage(abstractPage))
      return (Page) abstractPage;
    if (ThemePress.isArchitectPage(abstractPage))
      return null;
    if (ThemePress.isMobilePhonePage(abstractPage)) {
      try {
        // A mobile phone page always follows its desktop page's layout, so both render with the
        // same layers.
        PageWrapper desktopWrapper = PageWrapper.get(getDesktopVersion());
        return desktopWrapper.getLayoutPage();
      } catch (Exception ex) {
        BravelixLog.logWarning("Couldn't retrieve Page Wrapper object from cache.");
        return null;
      }
    }
    try {
      Page layoutPage = getLayoutPageOverride();
      // An override, when set, wins over the layout configured for the space.
      if (layoutPage == null) {
        layoutPage = BravelixThemeSettings.getArchitectPageForSpace(abstractPage,
            ".bravelix.layout.");
      }
      return layoutPage;
    } catch (Exception ex) {
      BravelixLog.logWarning("Couldn't retrieve Page Wrapper object from cache.");
      return null;
    }
  }

  /**
   * The layout page override for this page, if overriding is switched on.
   * Falls back to the space category home page layout override when no layout
   * page is stored.
   */
  public Page getLayoutPageOverride() {
    // Resolves the override once and caches the result in layoutPageId. Later calls load the page
    // from the cached id.
    if (!hasConfluencePage())
      return null;
    if (layoutPageId == null) {
      // With overriding switched off, the empty string is cached so later calls do not read
      // metadata again.
      if (!getOverridesLayout()) {
        layoutPageId = "";
        return null;
      }
      String data = Confluence.getMetaData(getConfluencePage(),
          PageWrapper.LAYOUT_PAGE_ID_KEY);
      // When no page reference is stored, the space category's home page layout override is used
      // if there is one.
      if (!BravelixString.isSet(data)) {
        Page homePageLayoutOverride = SpaceCategorySettings.getSpaceCategoryHomePageLayoutOverride(getConfluencePage());
        if (homePageLayoutOverride != null) {
          layoutPageId = homePageLayoutOverride.getIdAsString();
          return homePageLayoutOverride;
        } else {
          layoutPageId = "";
          return null;
        }
      }
      // The stored reference is converted back to a page, and the cached id becomes that page's id
      // or the empty string.
      Page layoutPageOverride = StorableArchitecturePageReference.convert(data);
      layoutPageId = layoutPageOverride == null
          ? ""
          : layoutPageOverride.getIdAsString();

      /**
       * Update the meta-data in the page to match the layout page if it has
       * changed locations
       */
      if (layoutPageOverride != null
          && !StorableArchitecturePageReference.dataMatches(data,
              layoutPageOverride)) {
        // When the stored data no longer matches the page, for example after the layout page
        // moved, it is rewritten. That write also resets the wrapper cache.
        setLayoutPage(layoutPageOverride);
      }
      return layoutPageOverride;
    } else {
      return (Page) Confluence.getPageOrBlogPost(layoutPageId);
    }
  }

  public String getLikesAndLabelsDisplay() {
    return getLayoutMacroParameter(PageWrapper.LIKES_AND_LABELS_DISPLAY,
        PAGE_ELEMENT_DISPLAY_LAYER);
  }

  public String getMobilePhonePageTitle() {
    return Confluence.getTitle(getConfluencePage()) + ".mobile.phone";
  }

  /**
   * Returns the mobile phone version if one exist otherwise null.
   */
  public Page getMobilePhoneVersion() {
    return Confluence.isPage(getConfluencePage())
        ? Confluence.getPage(getSpace(), getMobilePhonePageTitle())
        : null;
  }

  public String getName(MacroDefinition macro) {
    return MacroParser.getStringParameter(macro, PageWrapper.NAME_PARAM);
  }

  public MacroDefinition getOrCreateLayoutMacro() throws Exception {
    // Ensures the page has a layer, then appends an empty content-layout macro after the body and
    // saves. The result is reread from the saved content.
    if (!hasConfluencePage())
      return null;
    if (getLayoutMacroFromContent() == null) {
      ensureLayer();
      MacroDefinition newLayoutMacro = new MacroDefinition();
      MacroParser.setName(newLayoutMacro, PageWrapper.LAYOUT_MACRO_KEY);
      String xhtml = Confluence.getBodyAsString(getConfluencePage()) + "\n"
          + Confluence.macroAsStorage(getConfluencePage(), newLayoutMacro);
      updatePage(xhtml, null, false);
    }
    return getLayoutMacroFromContent();
  }

  public boolean getOverridesLayout() {
    // False for an unloaded page or when the override metadata is missing or not true.
    return hasConfluencePage()
        && BravelixBoolean.booleanValue(Confluence.getMetaData(getConfluencePage(),
            PageWrapper.LAYOUT_OVERRIDE_KEY));
  }

  public long getPageId() {
    return pageId;
  }

  public String getPageInfoDisplay() {
    return getLayoutMacroParameter(PageWrapper.PAGE_INFO_DISPLAY,
        PAGE_ELEMENT_DISPLAY_LAYER);
  }

  public long getPageModificationTimeAtWrapperCreate() {
    return pageModificationTimeAtWrapperCreate;
  }

  public String getPageTitleDisplay() {
    return getLayoutMacroParameter(PageWrapper.PAGE_TITLE_DISPLAY,
        PAGE_ELEMENT_DISPLAY_LAYER);
  }

  public int getPageVersion() {
    return pageVersion;
  }

  public boolean getRenderInPageContext() {
    // Same boolean metadata pattern as getOverridesLayout, for the render-context key.
    return hasConfluencePage()
        && BravelixBoolean.booleanValue(Confluence.getMetaData(getConfluencePage(),
            PageWrapper.RENDER_CONTEXT_KEY));
  }

  public Space getSpace() {
    return hasConfluencePage() ? Confluence.getSpace(getConfluencePage()) : null;
  }

  protected String getValue(String aKey, String defaultValue) {
    // Reads a string content property. A missing property or an unloaded page gives the default
    // value.
    String value = hasConfluencePage()
        ? Confluence.getContentPropertyManager().getStringProperty(
            getConfluencePage(), aKey)
        : null;
    return value == null ? defaultValue : value;
  }

  public boolean hasAppliedLayoutMacro() {
    // Calling this triggers initializeFromPage through getAppliedLayoutMacro.
    return getAppliedLayoutMacro() != null;
  }

  public boolean hasConfluencePage() {
    // Each call fetches the page again through getConfluencePage.
    return getConfluencePage() != null;
  }

  public boolean hasLayerMacros() {
    // Computing this fills the layer cache through getLayerMacros as a side effect.
    return !getLayerMacros().isEmpty();
  }

  public boolean hasMobilePhoneLayout() {
    return getMobilePhoneLayoutPageWrapper() != null;
  }

  protected synchronized void initializeFromPage() {
    // Reruns when isInitialized is false, which includes the case where pageVersion is still 0
    // because the page could not be loaded.
    if (isInitialized())
      return;

    try {
      // The flag is set before any work, and the version is set before getLayoutPage. Together
      // these make the nested getConfluencePage calls see this object as initialized instead of
      // entering loading again.
      setInitialized(true);
      AbstractPage abstractPage = Confluence.getPageOrBlogPost(getPageId());

      /**
       * Get the version to render for the current request
       */
      abstractPage = (AbstractPage) Confluence.getVersionForUserRequest(abstractPage);
      // With no version for this request, loading stops here. pageVersion stays 0, so the next
      // call tries again.
      if (abstractPage == null)
        return;

      setPageVersion(abstractPage.getVersion());

      // The cached override id, layout macro and layers are cleared so that a reload after
      // updatePage recomputes them from the new version.
      layoutPageId = null;
      layoutMacro = null;
      layerMacros = null;

      Page layout = getLayoutPage();
      if (layout != null) {
        // A layout page supplies its own layout macro; any other page takes it from its layout
        // page's wrapper.
        if (layout.equals(getConfluencePage())) {
          setLayoutMacro(getLayoutMacroFromContent());
        } else {
          PageWrapper layoutWrapper = PageWrapper.get(layout);
          if (layoutWrapper != null) {
            setLayoutMacro(layoutWrapper.getLayoutMacroFromContent());
          }
        }
      }
    } catch (XhtmlException ex) {
      BravelixLog.logError("Failed to extract content-layer macros from "
          + getConfluencePage(), ex);
    }
  }

  protected boolean isInitialized() {
    // All three conditions are required, so a wrapper for id 0 or for an unloadable page is never
    // considered initialized.
    return initialized && getPageId() != 0 && getPageVersion() != 0;
  }

  public boolean isMobilePhoneVersion() {
    // Throws if the page cannot be loaded, since its title is checked without a null test.
    return Confluence.getTitle(getConfluencePage()).endsWith(".mobile.phone");
  }

  public boolean isPresentationMode() {
    // The page is in presentation mode only when the layout macro's parameter is true. Without a
    // layout macro, the fallback "false" applies.
    return BravelixBoolean.booleanValue(getLayoutMacroParameter(
        PageWrapper.PRESENTATION_MODE_DISPLAY, "false"));
  }

  public boolean isStale() {
    // True when the page was modified after the stored wrapper-creation time, so the caller can
    // replace the cached wrapper.
    return hasConfluencePage()
        && getConfluencePage().getLastModificationDate().getTime() > getPageModificationTimeAtWrapperCreate();
  }

  public MacroDefinition layer(String id) throws XhtmlException {
    // Looks up the layer with this id among the page's content-layer macros, with no
    // deferred-loading fallback.
    return contentMacro(PageWrapper.LAYER_MACRO_KEY, id);
  }

  public MacroDefinition layerFromStorageFormat(String storageFormat, String id)
      throws XhtmlException {
    return contentMacroFromStorageFormat(storageFormat,
        PageWrapper.LAYER_MACRO_KEY, id);
  }

  public List<MacroDefinition> layers() throws XhtmlException {
    // Returns every content-layer macro on the page and does not use the layerMacros cache.
    return contentMacros(PageWrapper.LAYER_MACRO_KEY);
  }

  public List<MacroDefinition> layersFromStorageFormat(String storageFormat)
      throws XhtmlException {
    return contentMacrosFromStorageFormat(storageFormat,
        PageWrapper.LAYER_MACRO_KEY);
  }

  public List<List<MacroDefinition>> groupBlocksFromLayoutColumn(
      MacroDefinition columnMacro) {
    // Always returns two lists, top blocks then bottom blocks. Blocks without a position, or with
    // any other value, are in neither list. A null column gives two empty lists.
    List<List<MacroDefinition>> blocksList = new ArrayList<List<MacroDefinition>>(2);
    if (columnMacro == null) {
      blocksList.add(new ArrayList<MacroDefinition>(0));
      blocksList.add(new ArrayList<MacroDefinition>(0));
      return blocksList;
    }
    List<MacroDefinition> blockMacros = blockMacros(columnMacro);

    List<MacroDefinition> topBlocks = new ArrayList<MacroDefinition>();
    List<MacroDefinition> bottomBlocks = new ArrayList<MacroDefinition>();
    for (MacroDefinition block : blockMacros) {
      String position = MacroParser.getStringParameter(block,
          PageWrapper.POSITION_PARAM);
      if (PageWrapper.POSITION_TOP.equals(position))
        topBlocks.add(block);
      if (PageWrapper.POSITION_BOTTOM.equals(position))
        bottomBlocks.add(block);
    }
    blocksList.add(topBlocks);
    blocksList.add(bottomBlocks);
    return blocksList;
  }

  /**
   * Return list containing lists of left-of-center, center, and
   * right-of-center columns.
   * 
   * If there is no layerMacro, the three lists are empty.
   */
  public List<List<MacroDefinition>> groupColumnsFromLayer(
      MacroDefinition layerMacro) {
    // The widest column is the center. For columns with widths 25, 50 and 25, the result is the
    // first, second and third column each in its own list. Columns marked ignore are removed after
    // the split.
    List<List<MacroDefinition>> columnsList = new ArrayList<List<MacroDefinition>>(2);
    if (layerMacro == null) {
      columnsList.add(new ArrayList<MacroDefinition>(0));
      columnsList.add(new ArrayList<MacroDefinition>(0));
      columnsList.add(new ArrayList<MacroDefinition>(0));
      return columnsList;
    }
    List<MacroDefinition> columnMacros = columnMacros(layerMacro);

    MacroDefinition mainColumn;
    try {
      mainColumn = widestColumn(columnMacros);

    } catch (XhtmlException ex) {
      BravelixLog.logError("Unable to extract columns from layer.", ex);
      return columnsList;
    }
    List<MacroDefinition> mainColumns = new ArrayList<MacroDefinition>();
    mainColumns.add(mainColumn);
    List<MacroDefinition> leftLayoutColumns = new BravelixList<MacroDefinition>(
        columnMacros).objectsBefore(mainColumn);
    List<MacroDefinition> rightLayoutColumns = new BravelixList<MacroDefinition>(
        columnMacros).objectsAfter(mainColumn);
    columnsList.add(filterOutPositionIgnore(leftLayoutColumns));
    columnsList.add(filterOutPositionIgnore(mainColumns));
    columnsList.add(filterOutPositionIgnore(rightLayoutColumns));

    return columnsList;
  }

  public MacroDefinition mainColumnMacro(MacroDefinition layerMacro)
      throws XhtmlException {
    // Picks the main column with the same widestColumn rule as mergeLayers.
    return widestColumn(columnMacros(layerMacro));
  }

  public String columnsBefore() {
    StringBuilder builder = new StringBuilder();

    return builder.toString();
  }

  public List<String> fakeLayerComponents() throws Exception {
    // Renders the placeholder layer and splits the output at the delimiter. The pieces are the
    // markup the layer, column and block macros put around block content.
    MacroDefinition layer = fakeLayerMacro();
    String renderedLayer = Confluence.render(layer, getConfluencePage());
    return BravelixString.split(renderedLayer, PageWrapper.FAKE_LAYER_DELIM);
  }

  public MacroDefinition fakeLayerMacro() throws Exception {
    // Builds a block, column and layer nesting that is never saved. Every level has id "0", and
    // the block body is the delimiter.
    MacroDefinition block = new MacroDefinition();
    MacroParser.setName(block, PageWrapper.BLOCK_MACRO_KEY);
    MacroParser.setParameter(block, PageWrapper.ID_PARAM, "0", getConfluencePage());
    MacroParser.setBody(block, PageWrapper.FAKE_LAYER_DELIM);

    MacroDefinition column = new MacroDefinition();
    MacroParser.setName(column, PageWrapper.COLUMN_MACRO_KEY);
    MacroParser.setParameter(column, PageWrapper.ID_PARAM, "0", getConfluencePage());
    MacroParser.setBody(column, Confluence.macroToStorageFormat(block,
        getConfluencePage()));

    MacroDefinition layer = new MacroDefinition();
    MacroParser.setName(layer, PageWrapper.LAYER_MACRO_KEY);
    MacroParser.setParameter(layer, PageWrapper.ID_PARAM, "0", getConfluencePage());
    MacroParser.setBody(layer, Confluence.macroToStorageFormat(column,
        getConfluencePage()));

    return layer;
  }

  public List<MacroDefinition> filterOutPositionIgnore(
      List<MacroDefinition> macros) {
    // Keeps every macro whose position is not "ignore", order unchanged.
    List<MacroDefinition> filtered = new ArrayList<MacroDefinition>(macros.size());
    for (MacroDefinition macro : macros) {
      if (!PageWrapper.POSITION_IGNORE.equals(MacroParser.getStringParameter(
          macro, PageWrapper.POSITION_PARAM))) {
        filtered.add(macro);
      }
    }
    return filtered;
  }

  public List<MacroDefinition> columnsToAdd(List<MacroDefinition> pageColumns,
      List<MacroDefinition> layoutColumns) {
    // Pairs by index and returns the layout columns that have no page column at the same index.
    // For example, two page columns and three layout columns yield the third layout column.
    List<MacroDefinition> columnsToAdd = new ArrayList<MacroDefinition>();
    for (int i = 0; i < Math.max(pageColumns.size(), layoutColumns.size()); i++) {
      MacroDefinition pageColumn = i >= pageColumns.size()
          || pageColumns.get(i) == null ? null : pageColumns.get(i);
      MacroDefinition layoutColumn = i >= layoutColumns.size()
          || layoutColumns.get(i) == null ? null : layoutColumns.get(i);
      if (layoutColumn != null && pageColumn == null)
        columnsToAdd.add(layoutColumn);
    }
    return columnsToAdd;
  }

  /**
   * Pair page and layout columns by position. Layout columns take the id of
   * the page column and are marked as coming from the layout. Does not merge
   * contents.
   */
  public List<MacroDefinition> columnsWhenMerged(
      List<MacroDefinition> pageColumns, List<MacroDefinition> layoutColumns,
      AbstractPage abstractPage) throws Exception {
    // For example, page [A, B] with layout [X, Y, Z] gives X with A's id, Y with B's id and Z with
    // id "0". Page columns are kept only where the layout has no column at that index.
    List<MacroDefinition> combinedColumns = new ArrayList<MacroDefinition>();
    for (int i = 0; i < Math.max(pageColumns.size(), layoutColumns.size()); i++) {
      MacroDefinition pageColumn = i >= pageColumns.size()
          || pageColumns.get(i) == null ? null : pageColumns.get(i);
      MacroDefinition layoutColumn = i >= layoutColumns.size()
          || layoutColumns.get(i) == null ? null : layoutColumns.get(i);
      if (layoutColumn != null) {

        // use page ID, or 0 if page doesn't have this column
        String id = pageColumn != null ? getId(pageColumn) : "0";
        setId(layoutColumn, id, abstractPage);
        MacroParser.setParameter(layoutColumn, PageWrapper.FROM_LAYOUT_KEY,
            "true", abstractPage);
        combinedColumns.add(layoutColumn);
      } else if (pageColumn != null) {
        combinedColumns.add(pageColumn);
      }
    }
    return combinedColumns;
  }

  public MacroDefinition mergeColumns(StringBuilder builder,
      AbstractPage abstractPage, MacroDefinition pageColumn,
      MacroDefinition layoutColumn, boolean mainColumn) throws Exception {
    // Appends the merged column's storage format to the builder unless the merge returned null.
    // The merged column is returned so callers can track it.
    MacroDefinition mergeColumn = mergeColumns(abstractPage, pageColumn,
        layoutColumn, mainColumn);
    if (mergeColumn != null)
      builder.append(Confluence.macroToStorageFormat(mergeColumn, abstractPage));
    return mergeColumn;
  }

  protected void appendLayoutMacroAsStorageFormat(StringBuilder builder,
      MacroDefinition layoutMacro, AbstractPage abstractPage) throws Exception {
    // The macro is marked from-layout before it is written, so the output records where each
    // layout block came from.
    MacroParser.setParameter(layoutMacro, PageWrapper.FROM_LAYOUT_KEY, "true",
        abstractPage);
    builder.append(Confluence.macroToStorageFormat(layoutMacro, abstractPage));
  }

  /**
   * Merge a page column and a layout column into one content-column macro.
   * The body holds the layout blocks positioned at the top (or without a
   * position), then the page blocks, then the layout blocks positioned at the
   * bottom. Keeps the page column's parameters and takes width, alternate-style
   * and mobile-hide from the layout column.
   */
  public MacroDefinition mergeColumns(AbstractPage abstractPage,
      MacroDefinition pageColumn, MacroDefinition layoutColumn, boolean mainColumn)
      throws Exception {
    StringBuilder builder = new StringBuilder();

    // The wrapper is used only to parse blocks out of the column bodies.
    PageWrapper pageWrapper = PageWrapper.get(abstractPage);

    /**
     * Generate list of ALL blocks from the layout column
     */
    List<MacroDefinition> layoutBlocks = layoutColumn == null
        ? new ArrayList<MacroDefinition>()
        : pageWrapper.blocksFromStorageFormat(layoutColumn.getBodyText());

    /**
     * Append the layout blocks positioned at the top or with no position
     */
    for (MacroDefinition layoutBlock : layoutBlocks) {
      String position = MacroParser.getStringParameter(layoutBlock,
          PageWrapper.POSITION_PARAM);
      // Here a block with no position counts as top. Layout blocks set to merge or ignore are left
      // out, because only top and bottom blocks are appended.
      if (!BravelixString.isSet(position)
          || PageWrapper.POSITION_TOP.equals(position)) {
        appendLayoutMacroAsStorageFormat(builder, layoutBlock, abstractPage);
      }
    }

    List<MacroDefinition> pageBlocks = pageColumn == null
        ? new ArrayList<MacroDefinition>()
        : pageWrapper.blocksFromStorageFormat(pageColumn.getBodyText());

    /**
     * Append all content blocks
     */
    for (MacroDefinition pageBlock : pageBlocks) {
      builder.append(Confluence.macroToStorageFormat(pageBlock, abstractPage));
    }

    /**
     * Lastly we have the bottom Layout content blocks to add
     */
    for (MacroDefinition layoutBlock : layoutBlocks) {
      if (PageWrapper.POSITION_BOTTOM.equals(MacroParser.getStringParameter(
          layoutBlock, PageWrapper.POSITION_PARAM))) {
        appendLayoutMacroAsStorageFormat(builder, layoutBlock, abstractPage);
      }
    }

    // Cloning the page column keeps all its parameters. A column that exists only in the layout
    // starts empty with a fresh id, which is replaced by the layout column's id just below.
    MacroDefinition mergedColumn = pageColumn == null
        ? new MacroDefinition()
        : MacroParser.clone(pageColumn);
    MacroParser.setName(mergedColumn, PageWrapper.COLUMN_MACRO_KEY);
    if (pageColumn == null)
      MacroParser.setParameter(mergedColumn, PageWrapper.ID_PARAM,
          SafeId.safeId(), abstractPage);
    if (mainColumn)
      MacroParser.setParameter(mergedColumn, PageWrapper.MAIN_COLUMN_PARAM,
          "true", abstractPage);
    if (layoutColumn != null) {
      if (pageColumn == null) {
        MacroParser.setParameter(mergedColumn, PageWrapper.ID_PARAM,
            MacroParser.getStringParameter(layoutColumn, PageWrapper.ID_PARAM),
            abstractPage);
        MacroParser.setParameter(mergedColumn, PageWrapper.FROM_LAYOUT_KEY,
            "true", abstractPage);
      }
      // The layout column's width always wins, even when it is unset.
      MacroParser.setParameter(mergedColumn, PageWrapper.WIDTH_PARAM,
          MacroParser.getStringParameter(layoutColumn, PageWrapper.WIDTH_PARAM),
          abstractPage);
      // The two flags are only ever set to true here, so a true value already on the page column
      // is kept.
      if (MacroParser.getBooleanParameter(layoutColumn,
          PageWrapper.ALTERNATE_STYLE)) {
        MacroParser.setBooleanParameter(mergedColumn,
            PageWrapper.ALTERNATE_STYLE, true, abstractPage);
      }
      if (MacroParser.getBooleanParameter(layoutColumn, PageWrapper.MOBILE_HIDE)) {
        MacroParser.setBooleanParameter(mergedColumn, PageWrapper.MOBILE_HIDE,
            true, abstractPage);
      }
    }
    MacroParser.setBody(mergedColumn, builder.toString());
    return mergedColumn;
  }

  public List<MacroDefinition> mergeColumnsFromLayers(StringBuilder builder,
      AbstractPage abstractPage, List<MacroDefinition> pageColumns,
      List<MacroDefinition> layoutColumns, boolean fromLeft)
      throws Exception {
    // Collects the merged columns that come only from the layout, so the rebalance leaves their
    // widths alone.
    List<MacroDefinition> ignoreColumnsForResize = new ArrayList<MacroDefinition>();
    // Right-hand lists are padded with leading nulls so the columns line up from the right. With
    // page [P1, P2] and layout [L1], P2 pairs with L1 and P1 stands alone. Left-hand lists line up
    // from the left, so P1 pairs with L1.
    while (!fromLeft && pageColumns.size() > layoutColumns.size())
      layoutColumns.add(0, null);
    for (int i = 0; i < Math.max(pageColumns.size(), layoutColumns.size()); i++) {
      MacroDefinition pageColumn = i >= pageColumns.size()
          || pageColumns.get(i) == null ? null : pageColumns.get(i);
      MacroDefinition layoutColumn = i >= layoutColumns.size()
          || layoutColumns.get(i) == null ? null : layoutColumns.get(i);
      MacroDefinition mergeColumn = mergeColumns(builder, abstractPage,
          pageColumn, layoutColumn, false);

      /**
       * Columns that come only from the layout keep their widths when the
       * columns are rebalanced
       */
      if (pageColumn == null && layoutColumn != null) {
        ignoreColumnsForResize.add(mergeColumn);
      }
    }
    return ignoreColumnsForResize;
  }

  /**
   * Merge a page layer with a layout layer and append the rendered result.
   * Keeps the page layer's parameters and merges the columns left of center,
   * the main columns and the columns right of center.
   */
  public void mergeLayers(StringBuilder builder, AbstractPage abstractPage,
      MacroDefinition pageLayer, MacroDefinition layoutLayer) throws Exception {
    // Collect the columns that are left out of the proportional rebalance
    List<MacroDefinition> ignoreColumnsForResize = new ArrayList<MacroDefinition>();
    // Both layers are split around their widest column. Left columns, the main pair and right
    // columns are merged in that order, then the widths are rebalanced.
    PageWrapper pageWrapper = PageWrapper.get(abstractPage);

    // Organize list of columns from the page layer being processed
    List<MacroDefinition> pageColumns = pageWrapper.columnsFromStorageFormat(pageLayer.getBodyText());
    // When a layer has no columns, widestColumn returns null and the main column of that side is
    // null.
    MacroDefinition mainPageColumn = widestColumn(pageColumns);
    List<MacroDefinition> leftPageColumns = new BravelixList<MacroDefinition>(
        pageColumns).objectsBefore(mainPageColumn);
    List<MacroDefinition> rightPageColumns = new BravelixList<MacroDefinition>(
        pageColumns).objectsAfter(mainPageColumn);

    // Organize list of columns from the dominant layout being processed
    List<MacroDefinition> layoutColumns = pageWrapper.columnsFromStorageFormat(layoutLayer.getBodyText());
    MacroDefinition mainLayoutColumn = widestColumn(layoutColumns);
    List<MacroDefinition> leftLayoutColumns = new BravelixList<MacroDefinition>(
        layoutColumns).objectsBefore(mainLayoutColumn);
    List<MacroDefinition> rightLayoutColumns = new BravelixList<MacroDefinition>(
        layoutColumns).objectsAfter(mainLayoutColumn);

    /**
     * Merge from left to right: the left-of-center columns, the main columns,
     * then the right-of-center columns
     */
    StringBuilder columnBuilder = new StringBuilder();
    ignoreColumnsForResize.addAll(mergeColumnsFromLayers(columnBuilder,
        abstractPage, leftPageColumns, leftLayoutColumns, true));
    mergeColumns(columnBuilder, abstractPage, mainPageColumn, mainLayoutColumn,
        true);
    ignoreColumnsForResize.addAll(mergeColumnsFromLayers(columnBuilder,
        abstractPage, rightPageColumns, rightLayoutColumns, false));

    // Now call the rebalance columns method taking into account the columns
    // that can't be proportionally spread
    MacroDefinition layerMacro = MacroParser.clone(pageLayer);
    String storageFormat = get(abstractPage).rebalanceColumnsFromStorageFormat(
        columnBuilder.toString(), ignoreColumnsForResize);
    MacroParser.setBody(layerMacro, storageFormat);

    builder.append(Confluence.render(layerMacro, abstractPage));
  }

  public String renderLayoutMacros(List<MacroDefinition> macros) {
    // Renders each macro marked as from-layout, without changing the macros it is given.
    return renderMacros(macros, true);
  }

  public String renderMacros(List<MacroDefinition> macros) {
    return renderMacros(macros, false);
  }

  public String renderMacros(List<MacroDefinition> macros,
      boolean markAsFromLayout) {
    StringBuilder builder = new StringBuilder();
    for (MacroDefinition macro : macros) {
      try {
        // The marker is added only for the render and removed again afterwards, so shared macros
        // such as the cached layout layers are not left changed. A macro that fails is logged and
        // skipped; the others are still rendered.
        boolean fromLayout = MacroParser.hasBooleanParameter(macro,
            PageWrapper.FROM_LAYOUT_KEY, true);
        if (markAsFromLayout && !fromLayout)
          MacroParser.setParameter(macro, PageWrapper.FROM_LAYOUT_KEY, "true",
              getConfluencePage());
        builder.append(Confluence.render(macro, getConfluencePage()));
        if (markAsFromLayout && !fromLayout)
          MacroParser.removeParameter(macro, PageWrapper.FROM_LAYOUT_KEY,
              getConfluencePage());
      } catch (Exception ex) {
        BravelixLog.logError("Failed to render macros.", ex);
      }
    }
    return builder.toString();
  }

  /**
   * Return a column with the biggest width; when several share it, the second
   * of them. Keep in mind width of 75 is bigger than width of 4.
   */
  protected MacroDefinition widestColumn(List<MacroDefinition> columns)
      throws XhtmlException {
    // An empty list gives null. With several widest columns, the second of them is returned, and a
    // single widest column is returned at index 0.
    if (columns.isEmpty())
      return null;

    List<MacroDefinition> widest = new ArrayList<MacroDefinition>();
    int maxWidth = 0;
    for (MacroDefinition column : columns) {
      // Widths are scaled by 1000 and truncated, so differences below 0.001 count as equal. Three
      // unsized columns all have width 0, tie, and the middle one is returned.
      int width = (int) (columnWidth(column) * 1000.0f);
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
   * Page layer macro containing column macro with the given id
   */
  public MacroDefinition layerMacroForColumn(String columnID) throws Exception {
    // "0" gives the unsaved placeholder layer. Otherwise the cached layers are searched, and null
    // means no layer holds a column with that trimmed id.
    if ("0".equals(columnID))
      return fakeLayerMacro();
    for (MacroDefinition pageLayer : getLayerMacros()) {
      for (MacroDefinition pageColumn : columnMacros(pageLayer)) {
        String pageID = BravelixString.trimToString(MacroParser.getStringParameter(
            pageColumn, ID_PARAM));
        if (pageID.equals(columnID))
          return pageLayer;
      }
    }
    return null;
  }

  /**
   * Position of the column macro with the given id within the given page layer
   * macro
   */
  public int positionForColumn(MacroDefinition layerMacro, String columnID) {
    // Returns the zero-based index among the layer's columns, or -1 when no column matches. The
    // placeholder id "0" is always at position 0.
    if ("0".equals(columnID))
      return 0;
    int count = -1;
    for (MacroDefinition columnLayer : columnMacros(layerMacro)) {
      count++;
      String thisID = BravelixString.trimToString(MacroParser.getStringParameter(
          columnLayer, ID_PARAM));
      if (thisID.equals(columnID))
        return count;
    }
    return -1;
  }

  /**
   * Position of the layer macro with the given id
   */
  public int positionForLayer(String layerID) {
    // Returns the zero-based index in the cached layer list, or -1 when no layer matches. The
    // placeholder id "0" is always at position 0.
    if ("0".equals(layerID))
      return 0;
    int count = -1;
    for (MacroDefinition pageLayer : getLayerMacros()) {
      count++;
      String thisID = BravelixString.trimToString(MacroParser.getStringParameter(
          pageLayer, ID_PARAM));
      if (thisID.equals(layerID))
        return count;
    }
    return -1;
  }

  public float getTotalColumnWidth(List<MacroDefinition> columnMacros) {
    // Adds up the parsed widths, counting unsized columns as whatever columnWidth returns for
    // them.
    float width = 0;
    for (MacroDefinition columnMacro : columnMacros) {
      width += columnWidth(columnMacro);
    }
    return width;
  }

  /**
   * Make widths of the columns add up to 100%. Columns without a width get the
   * smallest width of the sized columns. Returns the changed columns, or an
   * empty list if nothing had to change.
   */
  public List<MacroDefinition> rebalanceColumns(String layerBodyStorageFormat,
      List<MacroDefinition> ignoreColumns) throws Exception {
    // Example: widths 50 and 30 plus one unsized column. The unsized one gets 30, the total is
    // 110, the factor is 100/110, and the widths become about 45.45, 27.27 and 27.27.
    List<MacroDefinition> columns = columnsFromStorageFormat(layerBodyStorageFormat);

    /**
     * Collect all columns that do not yet have a sized width
     */
    List<MacroDefinition> unsizedColumns = new ArrayList<MacroDefinition>();

    /**
     * Use this list for comparing which sized columns to ignore when rebalance
     * occurs
     */
    List<String> parametersForEquality = Arrays.asList(PageWrapper.ID_PARAM);

    /**
     * Track the smallest column size so that unsized columns, if any, can be
     * assigned the smallest column sized
     */
    float smallest = 1000.0f;
    // The starting value of smallest applies only when no column has a width. Two unsized columns
    // then get 1000 each, total 2000, and are scaled by 1 + (100 - 2000) / 2000 = 0.05 to 50 each.
    float used = 0;
    float ignore = 0;
    for (MacroDefinition column : columns) {
      float width = columnWidth(column);

      // Widths at or below 0.001 count as unsized.
      if (width > .001) {
        used += width;
        smallest = Math.min(smallest, width);

        /**
         * This column should be ignored when considering the sized column widths
         */
        if (MacroParser.containsUsingParameterMatch(ignoreColumns, column,
            parametersForEquality)) {
          ignore += width;
        }
      } else {
        unsizedColumns.add(column);
      }
    }

    /**
     * If there are unsized columns, we assign them the smallest width from the
     * columns that do have sizes
     */
    for (MacroDefinition unsizedColumn : unsizedColumns) {
      MacroParser.setParameter(unsizedColumn, PageWrapper.WIDTH_PARAM,
          Float.toString(smallest) + "%", getConfluencePage());
      used += smallest;
    }

    // Totals within 0.001 of 100 count as balanced, and the empty list tells the caller that
    // nothing has to be replaced.
    if (used < 99.999 || used > 100.001) {
      /**
       * subtract out the ignore column widths so they aren't recalculated
       */
      float goal = 100 - ignore;
      used -= ignore;
      float increase = (1.0f + (goal - used) / used);
      for (MacroDefinition column : columns) {
        /**
         * Ignored columns keep their widths
         */
        if (MacroParser.containsUsingParameterMatch(ignoreColumns, column,
            parametersForEquality)) {
          continue;
        }

        // The width is read again from the parameter so that unsized columns are scaled using the
        // smallest width they were just given.
        float width = BravelixNumber.parseFloat(MacroParser.getStringParameter(
            column, PageWrapper.WIDTH_PARAM))
            * increase;
        MacroParser.setParameter(column, PageWrapper.WIDTH_PARAM,
            Float.toString(width) + "%", getConfluencePage());
      }
      // The list holds every column, including the ignored ones, whose width is unchanged.
      return columns;
    } else {
      return new ArrayList<MacroDefinition>();
    }
  }

  public String rebalanceColumnsFromStorageFormat(String storageFormat)
      throws Exception {
    return rebalanceColumnsFromStorageFormat(storageFormat, null);
  }

  public String rebalanceColumnsFromStorageFormat(String storageFormat,
      List<MacroDefinition> ignoreColumns) throws Exception {
    // Input without layer macros, such as a layer body, is rebalanced as one set of columns.
    // Otherwise each layer's columns are balanced separately.
    List<MacroDefinition> layers = layersFromStorageFormat(storageFormat);
    if (layers.isEmpty()) {
      for (MacroDefinition changedColumn : rebalanceColumns(storageFormat,
          ignoreColumns)) {
        // Each changed column is matched back into the full string by its id and replaced there,
        // so text outside the columns is kept.
        MacroDefinition column = columnFromStorageFormat(storageFormat,
            getId(changedColumn));
        storageFormat = MacroParser.replaceMacroInStorageFormat(
            getConfluencePage(), storageFormat, column, changedColumn);
      }
    } else {
      for (MacroDefinition layer : layers) {
        for (MacroDefinition changedColumn : rebalanceColumns(
            layer.getBodyText(), ignoreColumns)) {
          MacroDefinition column = columnFromStorageFormat(storageFormat,
              getId(changedColumn));
          storageFormat = MacroParser.replaceMacroInStorageFormat(
              getConfluencePage(), storageFormat, column, changedColumn);
        }
      }
    }
    return storageFormat;
  }

  public void removeBlock(String layerId, String columnId,
      String blockId) throws Exception {
    // The ids are resolved innermost first. The layer and column are only looked up to check that
    // they exist.
    blockId = ensureBlock(blockId);
    columnId = ensureColumn(columnId);
    layerId = ensureLayer(layerId);
    MacroDefinition layer = layer(layerId);
    if (layer == null)
      throw new Exception("Couldn't find layer: " + layerId + " on "
          + getConfluencePage() + ".");
    MacroDefinition column = column(columnId);
    if (column == null)
      throw new Exception("Couldn't find column: " + columnId + " on "
          + getConfluencePage() + ".");
    MacroDefinition block = block(blockId);
    if (block == null)
      throw new Exception("Couldn't remove block: " + blockId + " on "
          + getConfluencePage() + ". Block not found.");

    // The count covers every block in the layer, not just the column. When it is the layer's last
    // block, the whole layer is removed instead.
    List<MacroDefinition> blocksRemaining = blocksFromStorageFormat(layer.getBodyText());
    MacroParser.removeMacro(getConfluencePage(),
        blocksRemaining.size() > 1 ? block : layer);
  }

  public void removeColumn(String layerId, String columnId)
      throws Exception {
    columnId = ensureColumn(columnId);
    layerId = ensureLayer(layerId);
    MacroDefinition layer = layer(layerId);
    if (layer == null)
      throw new Exception("Couldn't find layer: " + layerId + " on "
          + getConfluencePage() + ".");
    MacroDefinition column = column(columnId);
    if (column == null)
      throw new Exception("Couldn't remove column: " + columnId + " on "
          + getConfluencePage() + ". Column not found.");

    // The layer's last column is removed together with its layer. The remaining columns are
    // rebalanced before the single save.
    List<MacroDefinition> columnsRemaining = columnsFromStorageFormat(layer.getBodyText());
    String newBody = Confluence.getBodyAsString(getConfluencePage());
    newBody = columnsRemaining.size() > 1
        ? MacroParser.removeMacroFromStorageFormat(getConfluencePage(),
            newBody, column)
        : MacroParser.removeMacroFromStorageFormat(getConfluencePage(),
            newBody, layer);
    newBody = rebalanceColumnsFromStorageFormat(newBody);
    updatePage(newBody, "column removed", false);
  }

  public void removeLayer(String layerId) throws Exception {
    // Nested columns and blocks are removed together with the layer.
    layerId = ensureLayer(layerId);
    MacroDefinition layer = layer(layerId);
    if (layer == null)
      throw new Exception("Couldn't remove layer: " + layerId + " on "
          + getConfluencePage() + ". Layer not found.");
    MacroParser.removeMacro(getConfluencePage(), layer);
  }

  public void setContainerWidth(String widthString) throws Exception {
    // Creates the layout macro first if the page has none, then replaces it with a clone that
    // carries the new width. Resetting the cache makes other wrappers see the change.
    MacroDefinition existingLayout = getOrCreateLayoutMacro();
    MacroDefinition newLayoutMacro = MacroParser.clone(existingLayout);
    MacroParser.setParameter(newLayoutMacro, PageWrapper.CONTAINER_WIDTH,
        widthString, getConfluencePage());
    MacroParser.replaceMacro(getConfluencePage(), existingLayout,
        newLayoutMacro, "Change content container width: " + widthString,
        false);
    initializeFromPage();
    PageWrapperCache.reset();
  }

  protected void setInitialized(boolean initialized) {
    this.initialized = initialized;
  }

  public void setLayoutDisplayOptions(String breadcrumbsDisplay,
      String pageTitleDisplay, String pageInfoDisplay,
      String likesAndLabelsDisplay, String commentsDisplay,
      String presentationMode) throws Exception {
    // Each display option overwrites its parameter on a clone of the layout macro. The clone
    // replaces the original with one version comment, and the cache is reset.
    MacroDefinition existingLayout = getOrCreateLayoutMacro();
    MacroDefinition newLayoutMacro = MacroParser.clone(existingLayout);
    MacroParser.setParameter(newLayoutMacro, PageWrapper.BREADCRUMBS_DISPLAY,
        breadcrumbsDisplay, getConfluencePage());
    MacroParser.setParameter(newLayoutMacro, PageWrapper.PAGE_TITLE_DISPLAY,
        pageTitleDisplay, getConfluencePage());
    MacroParser.setParameter(newLayoutMacro, PageWrapper.PAGE_INFO_DISPLAY,
        pageInfoDisplay, getConfluencePage());
    MacroParser.setParameter(newLayoutMacro, PageWrapper.LIKES_AND_LABELS_DISPLAY,
        likesAndLabelsDisplay, getConfluencePage());
    MacroParser.setParameter(newLayoutMacro, PageWrapper.COMMENTS_DISPLAY,
        commentsDisplay, getConfluencePage());
    MacroParser.setParameter(newLayoutMacro, PRESENTATION_MODE_DISPLAY,
        presentationMode, getConfluencePage());

    MacroParser.replaceMacro(getConfluencePage(), existingLayout,
        newLayoutMacro, "Change page elements display", false);
    PageWrapperCache.reset();
  }

  protected void setLayoutMacro(MacroDefinition layoutMacro) {
    this.layoutMacro = layoutMacro;
  }

  public void setLayoutPage(Page layoutPage) {
    // Stores a reference to the layout page as page metadata. Clearing the cache makes every
    // wrapper resolve its layout again.
    String data = StorableArchitecturePageReference.data(layoutPage);
    Confluence.setMetaData(getConfluencePage(), PageWrapper.LAYOUT_PAGE_ID_KEY,
        data);
    PageWrapperCache.reset();
  }

  public void setOverrideLayout(boolean override) {
    // Writes the override flag as metadata and resets the cache so getOverridesLayout is reread.
    Confluence.setMetaData(getConfluencePage(), PageWrapper.LAYOUT_OVERRIDE_KEY,
        BravelixBoolean.valueFromBoolean(override));
    PageWrapperCache.reset();
  }

  protected void setPageId(long pageId) {
    this.pageId = pageId;
  }

  protected void setPageModificationTimeAtWrapperCreate(
      long pageModificationTimeAtWrapperCreate) {
    this.pageModificationTimeAtWrapperCreate = pageModificationTimeAtWrapperCreate;
  }

  protected void setPageVersion(int pageVersion) {
    this.pageVersion = pageVersion;
  }

  public void setRenderContext(boolean renderInViewPageContext)
      throws Exception {
    // Writes the render-context flag and resets the cache.
    Confluence.setMetaData(getConfluencePage(), PageWrapper.RENDER_CONTEXT_KEY,
        BravelixBoolean.valueFromBoolean(renderInViewPageContext));
    PageWrapperCache.reset();
  }

  protected void updatePage(String storageFormat, String versionComment,
      boolean notifyWatchers) throws Exception {
    // After the save, initialized is cleared, so the next getConfluencePage call reloads the
    // version, the layout macro and the layer cache.
    AbstractPage abstractPage = getConfluencePage();
    Confluence.savePage(abstractPage, storageFormat, versionComment,
        notifyWatchers);
    setInitialized(false);
  }

}
