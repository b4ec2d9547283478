/*
 * Stand-in for the Zen Foundation plug-in (the older theme that the migrator reads): the sections
 * of a page, its zen-section macros (parameters column "left"/"right", position, float...), and
 * its zen-master macro, with which a page overrides its space's .zen.master page: parameter
 * master "own-master" (the page is its own master), or user-other-page-as-master "true" with
 * other-master-page-title (another page of the space is its master). Pages titled ".zen...." are
 * the masters themselves.
 */
package com.zenfoundation.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.spring.container.ContainerManager;
import com.zenfoundation.core.Zen;
import com.zenfoundation.theme.settings.ZenThemeSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZenSection {

	/** By page id; an entry holds while the page's body is the one it was read from. */
	protected static final Map<Long, ZenSection> cache = new ConcurrentHashMap<>();

	protected final AbstractPage page;
	protected final String body;
	protected final List<MacroDefinition> sections;
	protected final MacroDefinition masterMacro;

	protected ZenSection(AbstractPage page) {
		this.page = page;
		this.body = page.getBodyAsString();
		this.sections = Zen.extractMacrosFromStorageFormat(page, body, "zen-section");
		List<MacroDefinition> masters = Zen.extractMacrosFromStorageFormat(page, body, "zen-master");
		this.masterMacro = masters.isEmpty() ? null : masters.get(0);
	}

	public static ZenSection forPage(AbstractPage page) {
		ZenSection section = new ZenSection(page);
		cache.put(page.getId(), section);
		return section;
	}

	public static ZenSection forPageFromCache(AbstractPage page) {
		ZenSection section = cache.get(page.getId());
		return section != null && String.valueOf(page.getBodyAsString()).equals(String.valueOf(section.body))
				? section : forPage(page);
	}

	protected String masterParameter(String name) {
		return masterMacro == null ? null : masterMacro.getParameter(name);
	}

	public boolean isMaster() {
		String title = page.getTitle();
		return title != null && title.startsWith(".zen.");
	}

	public boolean isOwnMaster() {
		return "own-master".equalsIgnoreCase(masterParameter("master"));
	}

	public boolean isUsingOtherPageAsMaster() {
		String title = masterParameter("other-master-page-title");
		return "true".equalsIgnoreCase(masterParameter("user-other-page-as-master")) && title != null && !title.isBlank();
	}

	public boolean isOverridingSpaceMaster() {
		return isOwnMaster() || isUsingOtherPageAsMaster();
	}

	/**
	 * The page whose layout this page shows: the other page it names, itself when it is its own
	 * master, else its space's .zen.master page; null when that page does not exist.
	 */
	public AbstractPage getMaster() {
		if (isUsingOtherPageAsMaster()) {
			return ((PageManager) ContainerManager.getComponent("pageManager")).getPage(page.getSpaceKey(),
					masterParameter("other-master-page-title").trim());
		}
		if (isOwnMaster()) {
			return page;
		}
		return page.getSpace() == null ? null : ((PageManager) ContainerManager.getComponent("pageManager"))
				.getPage(ZenSpace.get(page.getSpace()).getMasterSpace().getKey(), ".zen.master");
	}

	public ZenPageSettings getZenPageSettings() {
		return new ZenPageSettings(masterMacro == null ? new HashMap<>() : masterMacro.getParameters(),
				ZenThemeSettings.getSettings(page));
	}

	/** Whether a zen-section has the parameter set to the value (case aside). */
	public boolean hasZenSectionMacros(String parameter, String value) {
		for (MacroDefinition section : sections) {
			if (value.equalsIgnoreCase(section.getParameter(parameter))) {
				return true;
			}
		}
		return false;
	}

	public boolean hasLeftColumnContents() {
		return hasZenSectionMacros("column", "left");
	}

	public boolean hasRightColumnContents() {
		return hasZenSectionMacros("column", "right");
	}
}
