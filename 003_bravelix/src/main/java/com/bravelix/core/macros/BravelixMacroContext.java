package com.bravelix.core.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.renderer.links.GenericLinkParser;
import com.atlassian.user.User;
import com.bravelix.core.confluence.BravelixVelocityContext;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One call of a macro: its parameters and body, the page and space it runs for, and the Velocity
 * context its template is rendered with. The Velocity context starts as a copy of the host's
 * default context and holds every parameter under its name, the body as "body", and the macro's
 * page and space as "page" and "space".
 */
public class BravelixMacroContext {

	/** The unnamed first parameter, which the host hands in under "". */
	public static final String FIRST_PARAMETER = "0";
	/** Comma-separated user names (or user keys). */
	public static final String USERS_PARAMETER = "users";

	/**
	 * This is a copy, so changes here leave the caller's map alone. Keys and values are stored as
	 * strings.
	 */
	protected final Map<String, String> parameters = new HashMap<String, String>();
	protected final String body;
	protected final ConversionContext conversionContext;
	protected final Map<String, Object> velocityContext;

	public BravelixMacroContext(Map<?, ?> parameters, String body, ConversionContext conversionContext) {
		if (parameters != null) {
			for (Map.Entry<?, ?> parameter : parameters.entrySet()) {
				// Entries with a null key or value are dropped, so stringValue gives null for
				// them, as it does for absent keys.
				if (parameter.getKey() != null && parameter.getValue() != null) {
					this.parameters.put(String.valueOf(parameter.getKey()), String.valueOf(parameter.getValue()));
				}
			}
		}
		// The unnamed parameter can also be read under "0", and an explicit "0" wins. For example,
		// {"": "Home"} becomes {"": "Home", "0": "Home"}.
		if (this.parameters.containsKey("") && !this.parameters.containsKey(FIRST_PARAMETER)) {
			this.parameters.put(FIRST_PARAMETER, this.parameters.get(""));
		}
		this.body = body;
		this.conversionContext = conversionContext;
		// This is a copy, so what one call adds never reaches the shared default context or other
		// calls.
		velocityContext = new HashMap<String, Object>(BravelixVelocityContext.getDefaultVelocityContext());
		// Parameters go in after the defaults, so a parameter hides a default of the same name.
		// "body", "page" and "space" come last and override parameters with those names.
		velocityContext.putAll(this.parameters);
		// These go through velocityContextAdd, so a null body, page or space leaves no key at all.
		// It even removes a parameter of that name.
		velocityContextAdd("body", body);
		velocityContextAdd("page", getPage());
		velocityContextAdd("space", getSpace());
	}

	/** Macro contexts start from the shared default context: the next one made after this starts from a fresh one. */
	public static void resetDefaultVelocityContext() {
		BravelixVelocityContext.resetDefaultVelocityContext();
	}

	/** The parameters of this call; changes to the map stay with this context. */
	public Map<String, String> getParameters() {
		return parameters;
	}

	/** The live context: what is put in it reaches the template. */
	public Map<String, Object> getVelocityContext() {
		return velocityContext;
	}

	/** A null value takes the key out of the context. */
	public void velocityContextAdd(String key, Object value) {
		if (value == null) {
			velocityContext.remove(key);
		} else {
			velocityContext.put(key, value);
		}
	}

	/** The page or blog post the macro runs on; null outside one. */
	public AbstractPage getPage() {
		// Without a conversion context, or with an entity that is not a page or blog post, this
		// gives null.
		ContentEntityObject entity = conversionContext == null ? null : conversionContext.getEntity();
		return entity instanceof AbstractPage ? (AbstractPage) entity : null;
	}

	/** The space of the macro's page or, without a page, of the conversion. */
	public Space getSpace() {
		AbstractPage page = getPage();
		if (page != null) {
			return Confluence.getSpace(page);
		}
		// With no page and no space key, this gives null.
		return conversionContext == null || conversionContext.getSpaceKey() == null ? null
				: Confluence.getSpace(conversionContext.getSpaceKey());
	}

	public boolean isPage() {
		return getPage() instanceof Page;
	}

	public boolean isBlogPost() {
		return getPage() instanceof BlogPost;
	}

	/** The value as given; null when the parameter is absent. */
	public String stringValue(String key) {
		return parameters.get(key);
	}

	/** The default when the value is absent or blank. */
	public String stringValue(String key, String defaultValue) {
		return hasStringValue(key) ? stringValue(key) : defaultValue;
	}

	public boolean hasStringValue(String key) {
		return BravelixString.isSet(stringValue(key));
	}

	/** "true", "yes" and "on", in any case, are true. */
	public boolean booleanValue(String key) {
		return BravelixBoolean.booleanValue(stringValue(key));
	}

	/** The default only when the value is absent or blank. */
	public boolean booleanValue(String key, boolean defaultValue) {
		return BravelixBoolean.booleanValue(stringValue(key), defaultValue);
	}

	/** 0 when the value is not a whole number. */
	public int integerValue(String key) {
		return integerValue(key, 0);
	}

	/** The default when the value is absent or not a whole number. */
	public int integerValue(String key, int defaultValue) {
		// The value is trimmed before parsing, so " 42 " gives 42. A number outside int's range is
		// not an integer and gives the default.
		return isInteger(stringValue(key)) ? Integer.parseInt(stringValue(key).trim()) : defaultValue;
	}

	public static boolean isInteger(String value) {
		try {
			// A null value is parsed as "", which fails, so null is never an integer.
			Integer.parseInt(value == null ? "" : value.trim());
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/** The values separated by commas or spaces, e.g. labels. */
	public List<String> listValue(String key) {
		return BravelixString.splitCommaOrSpaceSeparated(stringValue(key));
	}

	public List<String> commaSeparatedListValue(String key) {
		return BravelixString.splitCommaSeparated(stringValue(key));
	}

	/** A size for CSS: a bare number gets "px", other values stay as they are; the default is in pixels. */
	public String pixelSize(String key) {
		return pixelSize(key, null);
	}

	/**
	 * For example, "120" gives "120px" and "1.5" gives "1.5px". "50%" and "2em" stay as they are.
	 * An absent value with a default of 10 gives "10px".
	 */
	public String pixelSize(String key, Number defaultSize) {
		if (!hasStringValue(key)) {
			return defaultSize == null ? null : defaultSize + "px";
		}
		String size = stringValue(key).trim();
		// The pattern allows no sign, so "-5" passes through unchanged, without "px".
		return size.matches("\\d+(\\.\\d+)?") ? size + "px" : size;
	}

	/** The value read as a link: "body|KEY:Title#anchor". */
	public GenericLinkParser linkParser(String key) {
		return new GenericLinkParser(stringValue(key));
	}

	/** The anchor after "#" in a page value; null when there is none. */
	public String anchorFromValue(String key) {
		return hasStringValue(key) ? linkParser(key).getAnchor() : null;
	}

	/** The page the value names, the macro's page when it names none that exists. */
	public AbstractPage pageFromValue(String key) {
		return pageFromValue(key, getPage());
	}

	/**
	 * The page that a "KEY:Title" or "Title" value names (an "#anchor" after it is left out); a
	 * title alone is looked up in the default page's space or, without a default page, in the
	 * macro's space. The default page when the value is absent or names no page.
	 */
	public AbstractPage pageFromValue(String key, AbstractPage defaultPage) {
		if (!hasStringValue(key)) {
			return defaultPage;
		}
		GenericLinkParser link = linkParser(key);
		// A KEY:Title lookup is tried only when the parser found a space key.
		Page page = link.getSpaceKey() == null ? null : Confluence.getPage(link.getSpaceKey(), link.getDestinationTitle());
		if (page == null) {
			// Also a title holding a colon, whose first part names no space.
			Space space = defaultPage != null ? Confluence.getSpace(defaultPage) : getSpace();
			// The key and title are joined again, so a value like "Q3:Plans" is also looked up
			// whole as a title in the fallback space.
			String title = link.getSpaceKey() == null ? link.getDestinationTitle()
					: link.getSpaceKey() + ":" + link.getDestinationTitle();
			page = Confluence.getPage(space, title);
		}
		return page != null ? page : defaultPage;
	}

	/** The space whose key is the value; null when it is absent or names no space. */
	public Space spaceFromValue(String key) {
		// The key is trimmed before the lookup.
		return hasStringValue(key) ? Confluence.getSpace(stringValue(key).trim()) : null;
	}

	public boolean hasUsersValue() {
		return hasStringValue(USERS_PARAMETER);
	}

	/** The users the "users" parameter names, in order; unknown names are left out. */
	public List<User> usersValue() {
		List<User> users = new ArrayList<User>();
		// Each name is tried first as a user name, then as a user key.
		for (String name : commaSeparatedListValue(USERS_PARAMETER)) {
			ConfluenceUser user = Confluence.getConfluenceUser(name);
			if (user == null) {
				user = Confluence.getConfluenceUserByUserKey(name);
			}
			// A user named twice, say once by name and once by key, is kept once, at the first
			// place.
			if (user != null && !users.contains(user)) {
				users.add(user);
			}
		}
		return users;
	}

	/** True when no users are named (ToggleLabelMacro leaves editors to it); else false for an anonymous viewer. */
	public boolean isCurrentUserInUsers() {
		// An absent or blank users parameter lets everyone in.
		if (!hasUsersValue()) {
			return true;
		}
		ConfluenceUser current = Confluence.getConfluenceUser();
		if (current == null) {
			return false;
		}
		for (User user : usersValue()) {
			// Users are matched by name, ignoring case.
			if (user.getName().equalsIgnoreCase(current.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Where an image is served from: a URL (or site path) as it is, otherwise the attachment of
	 * that name on the page (the macro's page when null); null when there is no such attachment.
	 */
	public String getImageUrl(String image, AbstractPage page) {
		if (!BravelixString.isSet(image)) {
			return null;
		}
		// A URL or path passes through untrimmed. Only an attachment name is trimmed before the
		// lookup.
		if (image.contains("://") || image.startsWith("/")) {
			return image;
		}
		String path = Confluence.attachmentDownloadPath(page != null ? page : getPage(), image.trim());
		// The site's context path goes in front of the download path to make it usable as an
		// address.
		return path == null ? null : Confluence.getContextPath() + path;
	}

	public void handleComplexLinkValues(String pageKey, String urlKey, String selectorKey)
			throws MacroExecutionException {
		handleComplexLinkValues(pageKey, urlKey, selectorKey, false);
	}

	/**
	 * Puts the link's target in the context, from the first of the page, URL and selector
	 * parameters that is set: "linkPage" and "linkUrl" (the page's URL, with its "#anchor") for a
	 * page, "linkUrl" for a URL, "linkSelector" for a selector. With parseBody, a page link also
	 * gives "linkBody": the text before "|" in the page value, or the page's title.
	 *
	 * @throws MacroExecutionException when the page value names no page
	 */
	public void handleComplexLinkValues(String pageKey, String urlKey, String selectorKey, boolean parseBody)
			throws MacroExecutionException {
		// Only the first key that is set counts, even when the others are set as well. A page
		// value that finds no page is an error; it does not fall through to the URL.
		if (hasStringValue(pageKey)) {
			// The default is null, so a value that matches no page does not fall back to the
			// macro's own page.
			AbstractPage page = pageFromValue(pageKey, null);
			if (page == null) {
				throw new MacroExecutionException("Unable to locate page '" + stringValue(pageKey) + "'");
			}
			GenericLinkParser link = linkParser(pageKey);
			velocityContextAdd("linkPage", page);
			// The anchor is turned into the page's own anchor form before it is appended after
			// "#".
			velocityContextAdd("linkUrl", Confluence.getPageURL(page)
					+ (link.getAnchor() == null ? "" : "#" + Confluence.anchorTitleFor(page, link.getAnchor())));
			if (parseBody) {
				// Without "|" the value carries no link text, so the page title is used.
				velocityContextAdd("linkBody", stringValue(pageKey).contains("|") ? link.getLinkBody() : page.getTitle());
			}
		} else if (hasStringValue(urlKey)) {
			// The URL and the selector are trimmed before they reach the template.
			velocityContextAdd("linkUrl", stringValue(urlKey).trim());
		} else if (hasStringValue(selectorKey)) {
			velocityContextAdd("linkSelector", stringValue(selectorKey).trim());
		}
	}
}
