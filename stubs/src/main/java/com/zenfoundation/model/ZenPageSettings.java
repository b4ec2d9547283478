/*
 * Stand-in for the Zen Foundation plug-in (the older theme that the migrator reads): the display
 * settings of a page, from the parameters of the page's zen-master macro (show-breadcrumbs,
 * show-page-title, show-metadata, show-labels, show-comments: "true" or "false"; canvas-width),
 * each unset one from the space's theme settings (shown unless set to "false").
 */
package com.zenfoundation.model;

import com.zenfoundation.theme.settings.ZenThemeSettings;

import java.util.Map;

public class ZenPageSettings {

	protected final Map<String, String> parameters;
	protected final ZenThemeSettings themeSettings;

	ZenPageSettings(Map<String, String> parameters, ZenThemeSettings themeSettings) {
		this.parameters = parameters;
		this.themeSettings = themeSettings;
	}

	protected String value(String name) {
		String value = parameters.get(name);
		return value != null && !value.isBlank() ? value.trim() : themeSettings.get(name);
	}

	protected boolean shown(String name) {
		return !"false".equalsIgnoreCase(value(name));
	}

	/** The page's own canvas width; null when the page sets none. */
	public String getCanvasWidth() {
		String width = parameters.get("canvas-width");
		return width == null || width.isBlank() ? null : width.trim();
	}

	public boolean getShowBreadcrumbs() {
		return shown("show-breadcrumbs");
	}

	public boolean getShowPageTitle() {
		return shown("show-page-title");
	}

	public boolean getShowMetadata() {
		return shown("show-metadata");
	}

	public boolean getShowLabels() {
		return shown("show-labels");
	}

	public boolean getShowComments() {
		return shown("show-comments");
	}
}
