/*
 * Stand-in for the Zen Foundation plug-in (the older theme that the migrator reads): where a
 * space's .zen pages come from. Each source is the space its own setting names, else the site's
 * master space, else the space itself.
 */
package com.zenfoundation.model;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.spring.container.ContainerManager;
import com.zenfoundation.theme.settings.ZenThemeSettings;

public class ZenSpace {

	protected final Space space;

	protected ZenSpace(Space space) {
		this.space = space;
	}

	public static ZenSpace get(Space space) {
		return new ZenSpace(space);
	}

	protected Space source(String setting) {
		Object key = ((BandanaManager) ContainerManager.getComponent("bandanaManager"))
				.getValue(new ConfluenceBandanaContext(space), ZenThemeSettings.PREFIX + setting);
		Space named = key == null ? null : ((SpaceManager) ContainerManager.getComponent("spaceManager")).getSpace(key.toString().trim());
		if (named != null) {
			return named;
		}
		Space siteMaster = ZenThemeSettings.getSiteMasterSpace();
		return siteMaster != null ? siteMaster : space;
	}

	protected static Page page(Space space, String title) {
		return ((PageManager) ContainerManager.getComponent("pageManager")).getPage(space.getKey(), title);
	}

	public Space getMasterSpace() {
		return source("master-space");
	}

	public Space getBlogMasterSpace() {
		return source("blog-master-space");
	}

	public Space getMenuSpace() {
		return source("menu-space");
	}

	public Space getHeaderSpace() {
		return source("header-space");
	}

	public Space getFooterSpace() {
		return source("footer-space");
	}

	public Space getAdminNoticeSpace() {
		return source("admin-notice-space");
	}

	public Page getMenu() {
		return page(getMenuSpace(), ".zen.menu");
	}

	public Page getHeader() {
		return page(getHeaderSpace(), ".zen.header");
	}

	public Page getFooter() {
		return page(getFooterSpace(), ".zen.footer");
	}

	public Page getAdminNotice() {
		return page(getAdminNoticeSpace(), ".zen.admin.notice");
	}
}
