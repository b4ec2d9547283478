/*
 * Turns one theme press module element from the plugin XML into descriptor state. init copies the
 * element's attributes into fields, splits the panel key list to fill three per-panel maps, then
 * calls ThemePress.resetCaches. enabled builds the module instance through the module factory and
 * disabled drops it, so getModule returns null until enabled and again after disabled. The CSS and
 * script file list getters look text up by the module key plus a properties suffix, so they depend
 * on init having set the key first.
 */
package com.bravelix.themepress.module;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.Element;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.module.ThemePressModule;
import com.bravelix.themepress.util.ThemePress;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.Map;

@Named
@ExportAsService
public class ThemePressModuleDescriptor
	extends AbstractModuleDescriptor<ThemePressModule> {

	// Attribute names
	public static final String MODULE_KEY = "key";
	/**
	 * Attribute names read by init; together with the panel suffixes below they define the
	 * element's accepted attributes.
	 */
	public static final String JAVASCRIPT_ROOT = "javascript-root";
	public static final String CSS_LOCATION = "css-location";
	public static final String CSS_ALL_MEDIA = "css-all";
	public static final String CSS_PRINT_MEDIA = "css-print";
	public static final String SCRIPTS_LOCATION = "scripts-location";
	public static final String SCRIPTS = "scripts";
	public static final String PANELS_LOCATION = "panels-location";
	public static final String PANEL_KEYS = "panel-keys";
	/**
	 * Appended to each panel key to form that panel's attribute name, so panel "sidebar" is read
	 * from "sidebar-name", "sidebar-template" and "sidebar-selector".
	 */
	public static final String PANEL_NAME_SUFFIX = "-name";
	public static final String PANEL_TEMPLATE_SUFFIX = "-template";
	public static final String PANEL_SELECTOR_SUFFIX = "-selector";

	// Properties suffixes
	public static final String PROPERTIES_CSS_ALL_SUFFIX = ".cssAllFiles";
	/**
	 * Appended to the module key to form text lookup keys; for module key "acme" the print list is
	 * looked up as "acme.cssPrintFiles".
	 */
	public static final String PROPERTIES_CSS_EDIT_SUFFIX = ".cssEditFiles";
	public static final String PROPERTIES_CSS_PRINT_SUFFIX = ".cssPrintFiles";
	public static final String PROPERTIES_JAVASCRIPT_SUFFIX = ".jsFiles";

	public static final String BLUEPRINT_MAKER_MODULE_KEY =
		"com.bravelix.blueprintmaker";
	public static final String CALENDAR_INTEGRATIONS_MODULE_KEY =
		"com.bravelix.calendars";
	public static final String CONTENT_FLOW_MODULE_KEY =
		"com.bravelix.contentflow";
	public static final String TARGETED_SEARCH_MODULE_KEY =
		"com.bravelix.targetedsearch";

	protected String moduleKey;
	protected String javascriptRoot;
	protected String cssResourceLocation;
	protected String cssAllMediaFileList;
	protected String cssPrintMediaFileList;
	protected String scriptsResourceLocation;
	protected String scriptsFileList;
	protected String panelsResourceLocation;
	protected String panelKeyList;
	/**
	 * The three panel maps share the keys from panelKeyList and are created lazily by their
	 * getters, so code should go through the getters rather than the fields.
	 */
	protected Map<String, String> panelNames;
	protected Map<String, String> panelTemplates;
	protected Map<String, String> panelSelectors;
	/**
	 * Set only between enabled and disabled.
	 */
	protected ThemePressModule themePressModule;

	// **************************************************************************
	// Init
	// **************************************************************************

	@Inject
	public ThemePressModuleDescriptor(
		@ConfluenceImport ModuleFactory moduleFactory) {
		// The module factory is kept by the superclass and used by enabled to create the module.
		super(moduleFactory);
	}

	@Override
	public void disabled() {
		super.disabled();
		// Cleared so getModule reports no module while the descriptor is disabled.
		themePressModule = null;
	}

	@Override
	public void enabled() {
		super.enabled();
		BravelixLog.logDebug(
			"Module type module class name is " + getModuleClassName());
		// The instance is created from the class name parsed from the element, which the
		// superclass init stores, so init must run before enabled.
		themePressModule =
			moduleFactory.createModule(getModuleClassName(), this);
	}

	// **************************************************************************
	// Getters/Setters
	// **************************************************************************

	public String getCssAllMediaFileList() {
		// Reads the text for the module key plus ".cssAllFiles", not the value init stored from
		// the css-all attribute; with a null module key the lookup key starts with "null".
		return Confluence.getText(getModuleKey() + PROPERTIES_CSS_ALL_SUFFIX);
	}

	public String getCssEditFilesList() {
		return Confluence.getText(getModuleKey() + PROPERTIES_CSS_EDIT_SUFFIX);
	}

	public String getCssPrintMediaFileList() {
		return Confluence.getText(
			getModuleKey() + PROPERTIES_CSS_PRINT_SUFFIX);
	}

	public String getCssResourceLocation() {
		return cssResourceLocation;
	}

	public String getJavascriptRoot() {
		return javascriptRoot;
	}

	@Override
	public ThemePressModule getModule() {
		return themePressModule;
	}

	public String getModuleKey() {
		return moduleKey;
	}

	public String getPanelKeyList() {
		return panelKeyList;
	}

	public Map<String, String> getPanelNames() {
		// Lazily created so init can put into the map without a separate setup step; later inits
		// add to the same map and do not remove earlier keys.
		if (panelNames == null) {
			panelNames = new HashMap<String, String>();
		}
		return panelNames;
	}

	public Map<String, String> getPanelSelectors() {
		if (panelSelectors == null) {
			panelSelectors = new HashMap<String, String>();
		}
		return panelSelectors;
	}

	public Map<String, String> getPanelTemplates() {
		if (panelTemplates == null) {
			panelTemplates = new HashMap<String, String>();
		}
		return panelTemplates;
	}

	public String getPanelsResourceLocation() {
		return panelsResourceLocation;
	}

	public String getScriptsFileList() {
		// Like the CSS list getters, this resolves text by module key plus ".jsFiles" rather than
		// returning the scripts field set from the scripts attribute.
		return Confluence.getText(getModuleKey() + PROPERTIES_JAVASCRIPT_SUFFIX);
	}

	public String getScriptsResourceLocation() {
		return scriptsResourceLocation;
	}

	// **************************************************************************
	// Plugin XML
	// **************************************************************************

	@Override
	public void init(@Nonnull Plugin plugin, @Nonnull Element element)
		throws PluginParseException {
		// The superclass init runs first so the base descriptor fields, including the module class
		// name used by enabled, are parsed before this class reads its own attributes.
		super.init(plugin, element);
		BravelixLog.logDebug("Theme Press Module init - plugin: " + plugin);
		BravelixLog.logDebug("Theme Press Module init - element: " + element);
		setModuleKey(element.attributeValue(MODULE_KEY));
		setJavascriptRoot(element.attributeValue(JAVASCRIPT_ROOT));
		setCssResourceLocation(element.attributeValue(CSS_LOCATION));
		setCssAllMediaFileList(element.attributeValue(CSS_ALL_MEDIA));
		setCssPrintMediaFileList(element.attributeValue(CSS_PRINT_MEDIA));
		setScriptsResourceLocation(element.attributeValue(SCRIPTS_LOCATION));
		setScriptsFileList(element.attributeValue(SCRIPTS));
		setPanelsResourceLocation(element.attributeValue(PANELS_LOCATION));
		setPanelKeyList(element.attributeValue(PANEL_KEYS));
		// Each listed key yields one entry in each of the three maps, taken from its suffixed
		// attributes; a key listed twice just overwrites its entries with the same values.
		for (String key : BravelixString.split(getPanelKeyList())) {
			getPanelNames().put(
				key, element.attributeValue(key + PANEL_NAME_SUFFIX));
			getPanelTemplates().put(
				key, element.attributeValue(key + PANEL_TEMPLATE_SUFFIX));
			getPanelSelectors().put(
				key, element.attributeValue(key + PANEL_SELECTOR_SUFFIX));
		}
		// Runs after every attribute is stored, so any values rebuilt after the cache reset read
		// this descriptor's fully parsed state.
		ThemePress.resetCaches();
	}

	public void setCssAllMediaFileList(String cssAllMediaFileList) {
		this.cssAllMediaFileList = cssAllMediaFileList;
	}

	public void setCssPrintMediaFileList(String cssPrintMediaFileList) {
		this.cssPrintMediaFileList = cssPrintMediaFileList;
	}

	public void setCssResourceLocation(String cssResourceLocation) {
		this.cssResourceLocation = cssResourceLocation;
	}

	/**
	 * Unlike the other setters this one is protected, so only subclasses and the package can
	 * change the JavaScript root after init.
	 */
	protected void setJavascriptRoot(String javascriptRoot) {
		this.javascriptRoot = javascriptRoot;
	}

	public void setModuleKey(String moduleKey) {
		this.moduleKey = moduleKey;
	}

	public void setPanelKeyList(String panelKeyList) {
		this.panelKeyList = panelKeyList;
	}

	public void setPanelsResourceLocation(String panelsResourceLocation) {
		this.panelsResourceLocation = panelsResourceLocation;
	}

	public void setScriptsFileList(String scriptsFileList) {
		this.scriptsFileList = scriptsFileList;
	}

	public void setScriptsResourceLocation(String scriptsResourceLocation) {
		this.scriptsResourceLocation = scriptsResourceLocation;
	}
}
