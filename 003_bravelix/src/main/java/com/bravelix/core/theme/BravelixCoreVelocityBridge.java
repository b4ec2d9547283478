/*
 * Exposes theme and Confluence helpers to Velocity templates through one object whose public
 * methods almost all forward their arguments to static methods on Confluence,
 * ThemeResourceServlet, ExternalDevelopmentMode, ExternalDevelopmentModeSettings or
 * BravelixString. The class holds no state, so every answer is computed at call time by the helper
 * it forwards to. Methods marked @HtmlSafe have their results written into templates without HTML
 * escaping. Overloads let a template pass a page object, a page id string or a space key and title
 * for the same query.
 */
package com.bravelix.core.theme;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.core.util.BravelixString;

import java.util.Date;
import java.util.List;

/**
 * Has no fields, so any instance gives the same results and no setup or call order is required.
 */
public class BravelixCoreVelocityBridge {

	public String anchorTitleFor(String fragment) {
		return Confluence.anchorTitleFor(fragment);
	}

	public String anchorTitleFor(AbstractPage page, String fragment) {
		return Confluence.anchorTitleFor(page, fragment);
	}

	/**
	 * Differs from the one-argument form by arity, so a call with two strings reaches this
	 * overload while a call with one string reaches the fragment-only form.
	 */
	public String anchorTitleFor(String pageIdAsString, String anchor) {
		return Confluence.anchorTitleFor(pageIdAsString, anchor);
	}

	/**
	 * Inverts the settings flag so a template can test the disabled case directly.
	 */
	public boolean cachesDisabled() {
		return !ExternalDevelopmentModeSettings.cachesEnabled();
	}

	public boolean canAdministerSpace(String spaceKey) {
		return Confluence.canAdministerSpace(spaceKey);
	}

	public boolean canEdit(AbstractPage abstractPage) {
		return Confluence.canEdit(abstractPage);
	}

	public boolean canEditPage(String pageIdString) {
		return Confluence.canEditPage(pageIdString);
	}

	public boolean canEdit(String spaceKey) {
		return Confluence.canEdit(spaceKey);
	}

	public List<Page> getAncestors(String pageId) {
		return Confluence.getAncestors(pageId);
	}

	public List<Page> getAncestors(AbstractPage abstractPage) {
		return Confluence.getAncestors(abstractPage);
	}

	/**
	 * Marked HtmlSafe so the context path is inserted into markup without escaping.
	 */
	@HtmlSafe
	public String getContextPath() {
		return Confluence.getContextPath();
	}

	/**
	 * ThemeResourceServlet.directURL asks ExternalDevelopmentMode for the direct URL of the theme
	 * key "com.bravelix.themepress:theme-base".
	 */
	public String getDirectURL() {
		return ThemeResourceServlet.directURL();
	}

	public String getExcerpt(AbstractPage page) {
		return Confluence.getExcerpt(page);
	}

	public Attachment getImageAttachment(AbstractPage page, String filename) {
		return Confluence.getImageAttachment(page, filename);
	}

	public AbstractPage getNextVersion(AbstractPage abstractPage) {
		return Confluence.getNextVersion(abstractPage);
	}

	public Page getPage(String spaceKey, String pageTitle) {
		return Confluence.getPage(spaceKey, pageTitle);
	}

	public String getPageURL(String pageIdString) {
		return Confluence.getPageURL(pageIdString);
	}

	/**
	 * Get the children for the specified page that the user can view.
	 */
	public List<Page> getPermittedChildren(Page page) {
		return Confluence.getPermittedChildren(page);
	}

	/**
	 * ThemeResourceServlet caches this location in a static field and clears it when the developer
	 * settings change, so repeated calls are cheap until then.
	 */
	public String getParseFileLocation() {
		return ThemeResourceServlet.getParseFileLocation();
	}

	public AbstractPage getPreviousVersion(AbstractPage abstractPage) {
		return Confluence.getPreviousVersion(abstractPage);
	}

	/**
	 * Builds the URL as the context path plus "/plugins/servlet/themepress"; with context path
	 * "/wiki" this gives "/wiki/plugins/servlet/themepress".
	 */
	public String getRenderURL() {
		return ThemeResourceServlet.renderURL();
	}

	public String getSiteHomeSpaceKey() {
		return Confluence.getSiteHomeSpaceKey();
	}

	public String getSiteHomeUrl() {
		return Confluence.getSiteHomeUrl();
	}

	@HtmlSafe
	public String getSiteTitle() {
		return Confluence.getSiteTitle();
	}

	public Space getSpace(AbstractPage page) {
		return Confluence.getSpace(page);
	}

	public Space getSpace(String spaceKey) {
		return Confluence.getSpace(spaceKey);
	}

	public Page getSpaceHomePage(String spaceKey) {
		return Confluence.getSpaceHomePage(spaceKey);
	}

	public String getTitle(AbstractPage abstractPage) {
		return Confluence.getTitle(abstractPage);
	}

	/**
	 * Computed here rather than forwarded: milliseconds since the epoch at the moment of the call,
	 * so two calls in one template can return different values.
	 */
	public long getTimestamp() {
		return (new Date()).getTime();
	}

	public boolean hasLabel(AbstractPage page, String labelName) {
		return Confluence.hasLabel(page, labelName);
	}

	public boolean hasLabels(AbstractPage page) {
		return Confluence.hasLabels(page);
	}

	public boolean hasLabels(AbstractPage page, List<String> labelNames) {
		return Confluence.hasLabels(page, labelNames);
	}

	/**
	 * If the specified page has any children that the user can view, return
	 * true; otherwise, return false.
	 */
	public boolean hasPermittedChildren(Page page) {
		return Confluence.hasPermittedChildren(page);
	}

	public boolean isAnonymousUser() {
		return Confluence.isAnonymousUser();
	}

	public boolean isConfluenceAdministrator() {
		return Confluence.isConfluenceAdministrator();
	}

	public boolean isConfluenceVersionAtLeast(String versionString) {
		return Confluence.isConfluenceVersionAtLeast(versionString);
	}

	public boolean isDeveloperMode() {
		return ExternalDevelopmentMode.isDeveloperMode();
	}

	public boolean isExternalDeveloperLocationValid() {
		// Forwards to hasValidExternalFiles, so the name reports whether the external development
		// files are valid.
		return ExternalDevelopmentMode.hasValidExternalFiles();
	}

	public boolean isHistorical(AbstractPage abstractPage) {
		return Confluence.isHistorical(abstractPage);
	}

	public boolean isHomePage(Page page) {
		return Confluence.isHomePage(page);
	}

	public boolean isPage(String pageIdString) {
		return Confluence.isPage(pageIdString);
	}

	public boolean isSet(String s) {
		return BravelixString.isSet(s);
	}

	/**
	 * Remove the theme development symlink.
	 */
	public void removeThemeDevSymLink() {
		// Unlike the other members, this changes state outside the template, so calling it from a
		// template has a side effect.
		ExternalDevelopmentMode.removeThemeDevSymLink();
	}

	/**
	 * Render the given page.
	 */
	public String render(AbstractPage page) {
		return Confluence.render(page);
	}

	/**
	 * Render the given page using the specified page as context.
	 */
	public String render(AbstractPage page, String pageIdAsString) {
		return Confluence.render(page, pageIdAsString);
	}

	public String render(AbstractPage page, AbstractPage renderContextPage) {
		return Confluence.render(page, renderContextPage);
	}

	/**
	 * Takes a numeric id, while the two-argument render forms take either a context page id string
	 * or a space key with a page title.
	 */
	public String render(long pageId) {
		return Confluence.render(pageId);
	}

	public String render(String spaceKey, String pageTitle) {
		return Confluence.render(spaceKey, pageTitle);
	}

	@HtmlSafe
	public String text(String key) {
		return Confluence.getText(key);
	}

	@HtmlSafe
	public String text(String key, List arguments) {
		return Confluence.getText(key, arguments);
	}

	@HtmlSafe
	public String text(String key, Object[] arguments) {
		return Confluence.getText(key, arguments);
	}
	
	public String titleize(String s) {
		return BravelixString.titleize(s);
	}
	
}
