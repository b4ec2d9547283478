/*
 * Stand-in for the Zen Foundation plug-in (the older theme that the migrator reads): its theme
 * settings, kept in the host's settings store under "com.zenfoundation.<name>", in a space's
 * context or the global one (a space without a value of its own has the global one).
 * Space-wide settings: brand, logo, logo-target-space, canvas-width, left-column-width,
 * right-column-width, show-breadcrumbs, show-page-title, show-metadata, show-labels,
 * show-comments. A space's own sources of its .zen pages: master-space, blog-master-space,
 * menu-space, header-space, footer-space, admin-notice-space. Global: site-master-space.
 */
package com.zenfoundation.theme.settings;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.spring.container.ContainerManager;

public class ZenThemeSettings {

	public static final String PREFIX = "com.zenfoundation.";
	/** The canvas width when neither the space nor the site sets one. */
	protected static final double DEFAULT_CANVAS_WIDTH = 960;

	protected final String spaceKey;

	protected ZenThemeSettings(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public static ZenThemeSettings getDefaultSettings() {
		return new ZenThemeSettings(null);
	}

	public static ZenThemeSettings getSettings(String spaceKey) {
		return new ZenThemeSettings(spaceKey);
	}

	public static ZenThemeSettings getSettings(Space space) {
		return new ZenThemeSettings(space == null ? null : space.getKey());
	}

	public static ZenThemeSettings getSettings(AbstractPage page) {
		return new ZenThemeSettings(page == null ? null : page.getSpaceKey());
	}

	/** The value in the space's context, else the global one; null when neither is set. */
	public String get(String name) {
		BandanaManager bandana = (BandanaManager) ContainerManager.getComponent("bandanaManager");
		Object value = spaceKey == null ? null : bandana.getValue(new ConfluenceBandanaContext(spaceKey), PREFIX + name);
		if (value == null) {
			value = bandana.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, PREFIX + name);
		}
		return value == null || value.toString().isBlank() ? null : value.toString().trim();
	}

	public String getBrandName() {
		return get("brand");
	}

	/** The logo image's file name: the space's setting, else the brand's "logo" property. */
	public String getLogo() {
		String logo = get("logo");
		return logo != null || getBrandName() == null ? logo : BrandPlugin.getPlugin(getBrandName()).get("logo");
	}

	/** In pixels. */
	public double getCanvasWidth() {
		String width = get("canvas-width");
		return width == null ? DEFAULT_CANVAS_WIDTH : Double.parseDouble(width.replace("px", "").trim());
	}

	public static String getBrand(Space space) {
		return getSettings(space).getBrandName();
	}

	/** The logo the space shows from its brand's images; null when the brand gives none or the file is missing. */
	public static String getLogoFromBrand(Space space) {
		ZenThemeSettings settings = getSettings(space);
		String logo = settings.getLogo();
		return logo != null && settings.getBrandName() != null
				&& BrandPlugin.getImageLocation(settings.getBrandName(), logo).isFile() ? logo : null;
	}

	public static String getLogoTargetSpace(Space space) {
		return getSettings(space).get("logo-target-space");
	}

	public static Space getMasterSpace(Space space) {
		return ownSpaceSetting(space, "master-space");
	}

	public static Space getMenuSpace(Space space) {
		return ownSpaceSetting(space, "menu-space");
	}

	public static Space getHeaderSpace(Space space) {
		return ownSpaceSetting(space, "header-space");
	}

	public static Space getFooterSpace(Space space) {
		return ownSpaceSetting(space, "footer-space");
	}

	public static String getSiteMasterSpaceKey() {
		return getDefaultSettings().get("site-master-space");
	}

	public static Space getSiteMasterSpace() {
		String key = getSiteMasterSpaceKey();
		return key == null ? null : ((SpaceManager) ContainerManager.getComponent("spaceManager")).getSpace(key);
	}

	/** The space that a space's own setting names (not the global one); null when unset or no such space. */
	protected static Space ownSpaceSetting(Space space, String name) {
		if (space == null) {
			return null;
		}
		BandanaManager bandana = (BandanaManager) ContainerManager.getComponent("bandanaManager");
		Object key = bandana.getValue(new ConfluenceBandanaContext(space), PREFIX + name);
		return key == null ? null : ((SpaceManager) ContainerManager.getComponent("spaceManager")).getSpace(key.toString().trim());
	}
}
