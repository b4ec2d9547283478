package com.bravelix.core.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.renderer.links.GenericLinkParser;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.user.User;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.SafeId;

import java.util.List;
import java.util.Map;

/**
 * Base of the plug-in's macros that take a body. A subclass's execute calls super.execute first:
 * that records the call, which the inherited accessors (stringValue, getPage, velocityContextAdd,
 * renderTemplate...) then read. The call is kept in the macro object, so a subclass that uses them
 * declares its execute synchronized, as this one is. They must not be called before execute.
 */
public abstract class BravelixBaseMacro implements Macro {

	/**
	 * Each execute replaces this. The accessors lock the macro so each one reads a whole context.
	 * A subclass's synchronized execute keeps the context its own until that execute returns.
	 */
	private BravelixMacroContext call;

	/** Records the call; the body (or "") is what a macro shows that adds nothing to it. */
	@Override
	public synchronized String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		// Each call gets a fresh context, so values that setDefaultParameter or velocityContextAdd
		// put in one call never carry over to the next.
		call = new BravelixMacroContext(parameters, body, conversionContext);
		return body == null ? "" : body;
	}

	@Override
	public BodyType getBodyType() {
		return BodyType.RICH_TEXT;
	}

	/**
	 * Subclasses choose inline or block output by overriding isInline, not this.
	 */
	@Override
	public OutputType getOutputType() {
		return isInline() ? OutputType.INLINE : OutputType.BLOCK;
	}

	public RenderMode getBodyRenderMode() {
		return RenderMode.COMPATIBILITY_MODE;
	}

	public boolean isInline() {
		return false;
	}

	/** This call's context, for the helpers that take one. */
	protected synchronized BravelixMacroContext macroContext() {
		return call;
	}

	/** Renders the plug-in's template at the classpath location with this call's context. */
	public synchronized String renderTemplate(String templateName) {
		return renderTemplate(templateName, call);
	}

	/**
	 * Not synchronized: it reads only the context it is handed, never the recorded call.
	 */
	public String renderTemplate(String templateName, BravelixMacroContext macroContext) {
		return Confluence.getRenderedVelocityTemplate(templateName, macroContext.getVelocityContext());
	}

	public synchronized void velocityContextAdd(String key, Object value) {
		call.velocityContextAdd(key, value);
	}

	/** Gives an absent or blank parameter a value, for the accessors and the template alike. */
	public synchronized void setDefaultParameter(String key, String value) {
		// Only an absent or blank value is replaced. The value also goes into the Velocity
		// context, because that context copied the parameters when the call was recorded and does
		// not see later changes to the map.
		if (!call.hasStringValue(key)) {
			call.getParameters().put(key, value);
			call.velocityContextAdd(key, value);
		}
	}

	/** An id for an element of the output, unique within one rendering. */
	public String localSafeId(String root) {
		// This takes no lock on the macro, because SafeId holds its own class lock.
		return SafeId.safeId(root);
	}

	/** An error shown in place of the macro's output: the message and the parameters it was given. */
	public synchronized String errorWithHelp(String message) {
		// Both the message and the printed parameter map are HTML-encoded, so neither can add
		// markup to the page.
		return "<div class=\"error\"><span class=\"error\">" + HtmlUtil.htmlEncode(message) + "</span> "
				+ HtmlUtil.htmlEncode("Parameters given: " + call.getParameters()) + "</div>";
	}

	public synchronized AbstractPage getPage() {
		return call.getPage();
	}

	public synchronized Space getSpace() {
		return call.getSpace();
	}

	public synchronized boolean isPage() {
		return call.isPage();
	}

	public synchronized String stringValue(String key) {
		return call.stringValue(key);
	}

	public synchronized String stringValue(String key, String defaultValue) {
		return call.stringValue(key, defaultValue);
	}

	public synchronized boolean hasStringValue(String key) {
		return call.hasStringValue(key);
	}

	public synchronized boolean booleanValue(String key) {
		return call.booleanValue(key);
	}

	public synchronized boolean booleanValue(String key, boolean defaultValue) {
		return call.booleanValue(key, defaultValue);
	}

	public synchronized int integerValue(String key) {
		return call.integerValue(key);
	}

	public synchronized int integerValue(String key, int defaultValue) {
		return call.integerValue(key, defaultValue);
	}

	/**
	 * This is a static check that needs no recorded call, so it takes no lock.
	 */
	public boolean isInteger(String value) {
		return BravelixMacroContext.isInteger(value);
	}

	public synchronized List<String> listValue(String key) {
		return call.listValue(key);
	}

	public synchronized List<String> commaSeparatedListValue(String key) {
		return call.commaSeparatedListValue(key);
	}

	public synchronized String pixelSize(String key) {
		return call.pixelSize(key);
	}

	public synchronized GenericLinkParser linkParser(String key) {
		return call.linkParser(key);
	}

	public synchronized String anchorFromValue(String key) {
		return call.anchorFromValue(key);
	}

	public synchronized AbstractPage pageFromValue(String key, AbstractPage defaultPage) {
		return call.pageFromValue(key, defaultPage);
	}

	public synchronized Space spaceFromValue(String key) {
		return call.spaceFromValue(key);
	}

	public synchronized List<User> usersValue() {
		return call.usersValue();
	}

	public synchronized boolean isCurrentUserInUsers() {
		return call.isCurrentUserInUsers();
	}
}
