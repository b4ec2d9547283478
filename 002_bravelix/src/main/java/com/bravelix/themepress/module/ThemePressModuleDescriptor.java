/*
 * Holds the settings of one ThemePress module, read from the attributes of its plugin XML element
 * when the plugin system calls init. The scalar settings are stored as plain fields. Each key
 * listed in panel-keys gets entries in three maps, taken from attributes named after that key. The
 * CSS and script file-list getters do not return stored fields. They look up text keyed by the
 * module key, so they depend on init having set the key first. getModule builds the module
 * instance through the plugin's ModuleFactory.
 */
package com.bravelix.themepress.module;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.util.ThemePress;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class ThemePressModuleDescriptor extends
	AbstractModuleDescriptor<ThemePressModule>
{
	// Attribute keys
	public static final String MODULE_KEY = "key";

	public static final String JAVASCRIPT_ROOT = "javascript-root";

	public static final String CSS_LOCATION = "css-location";

	public static final String CSS_ALL_MEDIA = "css-all";

	public static final String CSS_PRINT_MEDIA = "css-print";

	public static final String SCRIPTS_LOCATION = "scripts-location";

	public static final String SCRIPTS = "scripts";

	public static final String PANELS_LOCATION = "panels-location";

	public static final String PANEL_KEYS = "panel-keys";

	// Suffixed Attribute keys
	public static final String PANEL_NAME_SUFFIX = "-name";

	/**
	 * These suffixes are appended to each key from panel-keys to name that panel's attributes. For
	 * key "footer", init reads footer-name, footer-template and footer-selector.
	 */
	public static final String PANEL_TEMPLATE_SUFFIX = "-template";

	public static final String PANEL_SELECTOR_SUFFIX = "-selector";

	// ==== Property file keys ====
	public static final String PROPERTIES_CSS_ALL_SUFFIX = ".cssAllFiles";

	/**
	 * These suffixes are appended to the module key to form the text keys looked up by the
	 * file-list getters. For example, module key "dark" gives "dark.cssPrintFiles".
	 */
	public static final String PROPERTIES_CSS_PRINT_SUFFIX = ".cssPrintFiles";

	public static final String PROPERTIES_JAVASCRIPT_SUFFIX = ".jsFiles";

	// Instance variables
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
	 * These maps link a panel key to its name, template or selector attribute. They stay null
	 * until first requested through their getters.
	 */
	protected Map<String, String> panelNames;

	protected Map<String, String> panelTemplates;

	protected Map<String, String> panelSelectors;

	// Constructors
	public ThemePressModuleDescriptor(ModuleFactory moduleFactory)
	{
		super(moduleFactory);
	}

	// Getters and setters
	public String getCssAllMediaFileList()
	{
		// The result comes from a text lookup, so it returns null-based output until init has set
		// moduleKey. With key "dark" the lookup key is "dark.cssAllFiles".
		return Confluence.getText(getModuleKey() + PROPERTIES_CSS_ALL_SUFFIX);
	}

	public String getCssPrintMediaFileList()
	{
		return Confluence.getText(getModuleKey() + PROPERTIES_CSS_PRINT_SUFFIX);
	}

	public String getCssResourceLocation()
	{
		return cssResourceLocation;
	}

	public String getJavascriptRoot()
	{
		return javascriptRoot;
	}

	@Override
	public ThemePressModule getModule()
	{
		// No module class was given when BravelixString.isSet rejects moduleClassName, so null is
		// returned. Otherwise the factory creates the instance, which must implement
		// ThemePressModule or the cast throws ClassCastException.
		return BravelixString.isSet(moduleClassName) ? (ThemePressModule) moduleFactory
			.createModule(moduleClassName, this) : null;
	}

	public String getModuleKey()
	{
		return moduleKey;
	}

	public String getPanelKeyList()
	{
		return panelKeyList;
	}

	public Map<String, String> getPanelNames()
	{
		// The map is created lazily on first access, so init can put entries into it without a
		// constructor step.
		if (panelNames == null)
		{
			panelNames = new HashMap<String, String>();
		}
		return panelNames;
	}

	public Map<String, String> getPanelSelectors()
	{
		if (panelSelectors == null)
		{
			panelSelectors = new HashMap<String, String>();
		}
		return panelSelectors;
	}

	public Map<String, String> getPanelTemplates()
	{
		if (panelTemplates == null)
		{
			panelTemplates = new HashMap<String, String>();
		}
		return panelTemplates;
	}

	public String getPanelsResourceLocation()
	{
		return panelsResourceLocation;
	}

	public String getScriptsFileList()
	{
		return Confluence.getText(getModuleKey() + PROPERTIES_JAVASCRIPT_SUFFIX);
	}

	public String getScriptsResourceLocation()
	{
		return scriptsResourceLocation;
	}

	@Override
	public void init(Plugin plugin, Element element)
		throws PluginParseException
	{
		// This runs first so the base descriptor's own parsing (key, name, class) happens before
		// the ThemePress attributes are read.
		super.init(plugin, element);

		// Get ThemePress module settings from XML
		setModuleKey(element.attributeValue(MODULE_KEY));
		// dom4j's attributeValue returns null for a missing attribute, so any setting left out of
		// the XML stays null.
		setJavascriptRoot(element.attributeValue(JAVASCRIPT_ROOT));
		setCssResourceLocation(element.attributeValue(CSS_LOCATION));
		setCssAllMediaFileList(element.attributeValue(CSS_ALL_MEDIA));
		setCssPrintMediaFileList(element.attributeValue(CSS_PRINT_MEDIA));
		setScriptsResourceLocation(element.attributeValue(SCRIPTS_LOCATION));
		setScriptsFileList(element.attributeValue(SCRIPTS));
		setPanelsResourceLocation(element.attributeValue(PANELS_LOCATION));
		setPanelKeyList(element.attributeValue(PANEL_KEYS));

		// Get panel attributes from XML
		for (String panelKey : BravelixString.split(getPanelKeyList()))
		{
			// A listed key whose attributes are absent still gets an entry, with a null value. A
			// key listed twice overwrites its earlier entries.
			getPanelNames().put(panelKey,
				element.attributeValue(panelKey + PANEL_NAME_SUFFIX));
			getPanelTemplates().put(panelKey,
				element.attributeValue(panelKey + PANEL_TEMPLATE_SUFFIX));
			getPanelSelectors().put(panelKey,
				element.attributeValue(panelKey + PANEL_SELECTOR_SUFFIX));
		}

		// This runs last, after every setting and panel entry of this descriptor has been stored.
		ThemePress.resetCaches();
	}

	public void setCssAllMediaFileList(String cssAllMediaFileList)
	{
		this.cssAllMediaFileList = cssAllMediaFileList;
	}

	public void setCssPrintMediaFileList(String cssPrintMediaFileList)
	{
		this.cssPrintMediaFileList = cssPrintMediaFileList;
	}

	public void setCssResourceLocation(String cssResourceLocation)
	{
		this.cssResourceLocation = cssResourceLocation;
	}

	protected void setJavascriptRoot(String javascriptRoot)
	{
		this.javascriptRoot = javascriptRoot;
	}

	public void setModuleKey(String moduleKey)
	{
		this.moduleKey = moduleKey;
	}

	public void setPanelKeyList(String panelKeyList)
	{
		this.panelKeyList = panelKeyList;
	}

	public void setPanelsResourceLocation(String panelsResourceLocation)
	{
		this.panelsResourceLocation = panelsResourceLocation;
	}

	public void setScriptsFileList(String scriptsFileList)
	{
		this.scriptsFileList = scriptsFileList;
	}

	public void setScriptsResourceLocation(String scriptsResourceLocation)
	{
		this.scriptsResourceLocation = scriptsResourceLocation;
	}
}
