/*
 * Stand-in for the Zen Foundation plug-in (the older theme that the migrator reads): whether a
 * space shows the Zen theme, macros read from storage format, and the widths of a page's columns
 * (left-column-width and right-column-width in pixels from the theme settings, 200 when unset; the
 * main column takes the rest of the canvas).
 */
package com.zenfoundation.core;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.confluence.spaces.Space;
import com.zenfoundation.model.ZenPageSettings;
import com.zenfoundation.model.ZenSection;
import com.zenfoundation.theme.settings.ZenThemeSettings;

import host.StorageFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jsoup.nodes.Element;

public class Zen {

	public static final String THEME_KEY = "com.zenfoundation:zen-theme";
	protected static final double DEFAULT_COLUMN_WIDTH = 200;

	/** Whether the space shows the Zen theme: its own theme, else the site's. */
	public static boolean isZen(String spaceKey) {
		ThemeManager themes = (ThemeManager) ContainerManager.getComponent("themeManager");
		String key = spaceKey == null ? null : themes.getSpaceThemeKey(spaceKey);
		return THEME_KEY.equals(key != null ? key : themes.getGlobalThemeKey());
	}

	public static boolean isZen(Space space) {
		return space != null && isZen(space.getKey());
	}

	/** Every macro of that name in the storage format, inner ones too, in document order. */
	public static List<MacroDefinition> extractMacrosFromStorageFormat(AbstractPage page, String storage, String macroName) {
		List<MacroDefinition> macros = new ArrayList<>();
		for (Element element : StorageFormat.parse(storage).getAllElements()) {
			if (StorageFormat.isMacro(element) && element.attr("ac:name").equals(macroName)) {
				macros.add(StorageFormat.toMacroDefinition(element));
			}
		}
		return macros;
	}

	public static ZenPageSettings getZenPageSettings(AbstractPage page) {
		return ZenSection.forPageFromCache(page).getZenPageSettings();
	}

	protected static double width(AbstractPage page, String setting) {
		String width = ZenThemeSettings.getSettings(page).get(setting);
		return width == null ? DEFAULT_COLUMN_WIDTH : Double.parseDouble(width.replace("px", "").trim());
	}

	public static double leftColumnWidth(AbstractPage page, boolean hasLeftColumn, boolean hasRightColumn) {
		return hasLeftColumn ? width(page, "left-column-width") : 0;
	}

	public static double rightColumnWidth(AbstractPage page, boolean hasLeftColumn, boolean hasRightColumn) {
		return hasRightColumn ? width(page, "right-column-width") : 0;
	}

	/** The canvas (the page's own width, else the theme's) less the side columns shown. */
	public static double mainColumnWidth(AbstractPage page, boolean hasLeftColumn, boolean hasRightColumn) {
		String own = getZenPageSettings(page).getCanvasWidth();
		double canvas = own != null ? Double.parseDouble(own.replace("px", "").trim()) : ZenThemeSettings.getSettings(page).getCanvasWidth();
		return canvas - leftColumnWidth(page, hasLeftColumn, hasRightColumn) - rightColumnWidth(page, hasLeftColumn, hasRightColumn);
	}

	public static String safeId() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}
}
