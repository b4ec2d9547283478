package com.bravelix.core.confluence;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.content.render.xhtml.StorageFormatCleaner;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.diff.Differ;
import com.atlassian.confluence.macro.browser.MacroParameterTypeParser;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.struts.ConfluenceVelocityManager;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.diffs.MergerManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;
import com.bravelix.core.log.BravelixLog;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.event.api.EventPublisher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;

/**
 * The plug-in's one way into the host: static calls over the host's managers, which it finds by
 * their bean names.
 */
public class Confluence {

	protected static Object component(String beanName) {
		return ContainerManager.getComponent(beanName);
	}

	public static PageManager getPageManager() {
		return (PageManager) component("pageManager");
	}

	public static SpaceManager getSpaceManager() {
		return (SpaceManager) component("spaceManager");
	}

	public static I18NBean getI18NBean() {
		return (I18NBean) component("i18NBean");
	}

	public static EventPublisher getEventPublisher() {
		return (EventPublisher) component("eventPublisher");
	}

	// ===== pages, blog posts, versions, drafts, comments =====

	// ===== spaces =====

	// ===== users, groups, permissions =====

	// ===== labels =====

	// ===== attachments, images =====

	// ===== search =====

	// ===== rendering, storage format, macros, velocity =====

	public static XhtmlContent getXhtmlContent() {
		return (XhtmlContent) component("xhtmlContent");
	}

	public static Renderer getViewRenderer() {
		return (Renderer) component("viewRenderer");
	}

	public static StorageFormatCleaner getStorageFormatCleaner() {
		return (StorageFormatCleaner) component("storageFormatCleaner");
	}

	public static MacroParameterTypeParser getMacroParameterTypeParser() {
		return (MacroParameterTypeParser) component("macroParameterTypeParser");
	}

	public static MergerManager getMergerManager() {
		return (MergerManager) component("mergerManager");
	}

	public static Differ getHtmlDiffer() {
		return (Differ) component("htmlDiffer");
	}

	/** The page may be null: content rendered for no page. */
	public static RenderContext getRenderContext(AbstractPage page) {
		return new RenderContext(page);
	}

	public static ConversionContext getConversionContext(AbstractPage page) {
		return new DefaultConversionContext(getRenderContext(page));
	}

	/** Renders the page's body for the page itself. */
	public static String render(AbstractPage page) {
		return render(page, page);
	}

	public static String render(long pageId) {
		return render(getPageManager().getAbstractPage(pageId));
	}

	public static String render(String spaceKey, String pageTitle) {
		return render(getPageManager().getPage(spaceKey, pageTitle));
	}

	/** Renders the page's body as if it were the body of the page with the given id. */
	public static String render(AbstractPage page, String contextPageId) {
		AbstractPage contextPage = null;
		try {
			contextPage = getPageManager().getAbstractPage(Long.parseLong(contextPageId.trim()));
		} catch (NullPointerException | NumberFormatException ex) {
			BravelixLog.logWarning("Not a page id: " + contextPageId);
		}
		return render(page, contextPage);
	}

	public static String render(AbstractPage page, AbstractPage contextPage) {
		return page == null ? "" : render(page.getBodyAsString(), contextPage);
	}

	/** Renders storage format to HTML, with the macros in it run for the context page. */
	public static String render(String storageFormat, AbstractPage contextPage) {
		return getViewRenderer().render(storageFormat, getConversionContext(contextPage));
	}

	/** A macro without a storage form renders as nothing. */
	public static String render(MacroDefinition macro, AbstractPage contextPage) {
		try {
			return render(macroAsStorage(contextPage, macro), contextPage);
		} catch (XhtmlException ex) {
			BravelixLog.logError("Unable to render " + macro, ex);
			return "";
		}
	}

	public static String macroAsStorage(AbstractPage page, MacroDefinition macro) throws XhtmlException {
		return getXhtmlContent().convertMacroDefinitionToStorage(macro, getConversionContext(page));
	}

	public static String macroToStorageFormat(MacroDefinition macro, AbstractPage page) throws XhtmlException {
		return macroAsStorage(page, macro);
	}

	public static String migrateWikiMarkupToStorage(String wikiMarkup, AbstractPage page) {
		return getXhtmlContent().convertWikiToStorage(wikiMarkup, getConversionContext(page));
	}

	/** Storage format in the form the editor edits. */
	public static String convertToEditorContent(String storageFormat, AbstractPage page) throws XhtmlException {
		FormatConverter converter = (FormatConverter) component("formatConverter");
		return converter.convertToEditorFormat(storageFormat, getRenderContext(page));
	}

	/** The rendered body of the page's first excerpt macro, or "" when it has none. */
	public static String getExcerpt(AbstractPage page) {
		if (page == null) {
			return "";
		}
		final ConversionContext context = getConversionContext(page);
		final List<MacroDefinition> excerpts = new ArrayList<MacroDefinition>();
		try {
			getXhtmlContent().replaceMacroDefinitionsWithString(page.getBodyAsString(), context, macro -> {
				if ("excerpt".equalsIgnoreCase(macro.getName())) {
					excerpts.add(macro);
				}
				return getXhtmlContent().convertMacroDefinitionToStorage(macro, context);
			});
		} catch (XhtmlException ex) {
			BravelixLog.logError("Unable to read the excerpt of " + page, ex);
		}
		return excerpts.isEmpty() ? "" : render(excerpts.get(0).getBodyText(), page);
	}

	/**
	 * The id the host gives a heading: the heading's text without white space, after the page
	 * title without white space and a hyphen, e.g. "Home-GettingStarted".
	 */
	public static String anchorTitleFor(String fragment) {
		return fragment == null ? "" : fragment.replaceAll("\\s", "");
	}

	public static String anchorTitleFor(AbstractPage page, String fragment) {
		return page == null ? anchorTitleFor(fragment) : anchorTitleFor(page.getTitle()) + "-" + anchorTitleFor(fragment);
	}

	public static String anchorTitleFor(String pageIdAsString, String fragment) {
		AbstractPage page = null;
		try {
			page = getPageManager().getAbstractPage(Long.parseLong(pageIdAsString.trim()));
		} catch (NullPointerException | NumberFormatException ex) {
			BravelixLog.logWarning("Not a page id: " + pageIdAsString);
		}
		return anchorTitleFor(page, fragment);
	}

	/** HTML-encoded, so that a request value can be shown and used safely; null stays null. */
	public static String webSafe(String text) {
		return text == null ? null : HtmlUtil.htmlEncode(text);
	}

	/** Renders the Velocity template at the classpath location with just the given context. */
	public static String getRenderedVelocityTemplate(String templateName, Map<String, Object> context) {
		return VelocityUtils.getRenderedTemplate(templateName, context);
	}

	/** Renders the Velocity template at the classpath location, the host's context under the given one. */
	public static String renderWithVelocityContext(String templateName, Map<String, Object> context) {
		return VelocityUtils.getRenderedTemplate(templateName,
				new VelocityContext(new HashMap<String, Object>(context), ConfluenceVelocityManager.getConfluenceVelocityContext()));
	}

	/** Renders Velocity template text, with the properties as its context. */
	public static String getRenderedVelocityContent(String templateText, Properties properties) {
		return VelocityUtils.getRenderedContent(templateText, properties);
	}

	/** Renders Velocity template text; text that Velocity cannot render comes back as it was. */
	public static String renderSafeVelocityTemplate(String templateText, Map<?, ?> context) {
		try {
			return VelocityUtils.getRenderedContent(templateText, context);
		} catch (RuntimeException ex) {
			BravelixLog.logWarning("Unable to render Velocity text, kept as it is.", ex);
			return templateText;
		}
	}

	// ===== request, URLs, cookies =====

	// ===== site, system, plug-ins, service accessors =====

	// ===== i18n, time, locale =====

	/**
	 * A key with no text, or a host with no message bundles, gives the key itself.
	 */
	public static String getText(String key) {
		I18NBean i18n = getI18NBean();
		return i18n == null ? key : i18n.getText(key);
	}

	public static String getText(String key, Object[] args) {
		I18NBean i18n = getI18NBean();
		return i18n == null ? key : i18n.getText(key, args);
	}

	// ===== end =====
}
