/*
 * Decides whether the macro body is shown or replaced by an empty hidden span. The checks run in a
 * fixed order: HTTP request headers, client type, the anonymous or logged-in flags, then view
 * permission on a restrict page, read permission on spaces from the unnamed parameter, and a users
 * list. The first check that decides returns at once, so an earlier rule overrides every later
 * one. The body is wrapped in a span or a div, chosen by output type, before any check runs.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.util.HtmlUtil;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.util.BravelixMobile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.util.ThemePress;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RestrictContentMacro extends BravelixBaseMacro {
	
	public static final String ANY_PARAM_KEY = "any";
	public static final String RESTRICT_PAGE_PARAM_KEY = "restrict-page";
	public static final String ANONYMOUS_PARAM_KEY = "anonymous";
	public static final String CLIENT_TYPE_PARAM_KEY = "client-type";
	public static final String LOGGED_IN_PARAM_KEY = "logged-in";
	public static final String HTTP_HEADER_FIELDS_KEY = "http-header-fields";
	public static final String ALL_HEADER_FIELDS_KEY = "all-header-fields";
	public static final String CONSOLATION_SELECTOR_KEY = "consolation-selector";
	public static final String DEBUG_HTTP_HEADERS_KEY = "debug-http-headers";
	
	public static final String ALWAYS_SHOW = "show";
	public static final String ALWAYS_HIDE = "hide";
	public static final String CLIENT_ALL = "all";
	public static final String CLIENT_DESKTOP = "desktop";
	public static final String CLIENT_MOBILE = "mobile";
	
	/**
	 * Together with RESTRICTED_CONTENT2 this forms the hidden placeholder that replaces denied
	 * content; a consolation selector, if given, is inserted between the two as a data-selector
	 * attribute.
	 */
	public static final String RESTRICTED_CONTENT1 = "<span class='restricted-content' ";
	public static final String RESTRICTED_CONTENT2 = " style='display:none'></span>";
	
	public static final String RESTRICTED_CONTENT3 = "<span class='restricted-content-inline'>";
	public static final String RESTRICTED_CONTENT4 = "</span>";
	public static final String RESTRICTED_CONTENT5 = "<div class='restricted-content-block'>";
	public static final String RESTRICTED_CONTENT6 = "</div>";

	public String execute(Map parameters, String body, ConversionContext conversionContext)
		throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext bravelix = new BravelixMacroContext(parameters, body, conversionContext);
		// INLINE content is wrapped in span tags, block content in div tags
		String outputType = bravelix.stringValue("atlassian-macro-output-type", "INLINE");
		if (outputType.equals("INLINE")) {
			// The outer paragraph is stripped from inline bodies before the span wrapper is added;
			// any output type other than INLINE gets the div wrapper.
			body = RESTRICTED_CONTENT3 + BravelixString.removeOuterParagraph(body) + RESTRICTED_CONTENT4;
		} else {
			body = RESTRICTED_CONTENT5 + body + RESTRICTED_CONTENT6;
		}
		
		String consolationSelector = bravelix.stringValue(CONSOLATION_SELECTOR_KEY);
		// The selector is HTML-encoded because it is written into a single-quoted attribute.
		String restrictedContentMessage = RESTRICTED_CONTENT1
			+ (BravelixString.isSet(consolationSelector) ? "data-selector='" + HtmlUtil.htmlEncode(consolationSelector) + "'" : "")
			+ RESTRICTED_CONTENT2;

		// Handle HTTP HEADERS
		if (bravelix.hasStringValue(HTTP_HEADER_FIELDS_KEY)) {
			// With debugging on, every request header name and value is returned in place of the
			// body, whatever the rules would decide.
			if (bravelix.booleanValue(DEBUG_HTTP_HEADERS_KEY)) {
				return allHeaders();
			}
			// When all-header-fields is true, every listed header must match (AND). When it is
			// false, the first match shows the body (OR).
			boolean onlySpecifiedHeaderValues = bravelix.booleanValue(ALL_HEADER_FIELDS_KEY);
			boolean desiredValuesMatch = false;
			// Rules take the form "Name=value;Name2=/regex/". An entry that does not split into
			// exactly two parts on "=" is skipped, including a value that itself contains "=".
			List<String> values = BravelixString.split(bravelix.stringValue(HTTP_HEADER_FIELDS_KEY), ";");
			for (String value : values) {
				List<String> assignmentParts = BravelixString.split(value, "=");
				if (assignmentParts.size() != 2) {
					continue;
				}
				String requested = assignmentParts.get(1);
				String actual = Confluence.getHttpRequestHeaderValue(assignmentParts.get(0));

				// Regular expression requested
				if (requested.startsWith("/") && requested.endsWith("/")) {
					Pattern pattern = Pattern.compile(requested.substring(1, requested.length() - 1));
					Matcher matcher = pattern.matcher(actual == null ? "" : actual);
					desiredValuesMatch = matcher.matches();
				}
				else {
					// Plain values compare case-insensitively, and a missing header never matches
					// because equalsIgnoreCase returns false for null.
					desiredValuesMatch = requested.equalsIgnoreCase(actual);
				}
				if (onlySpecifiedHeaderValues && !desiredValuesMatch) {
					return restrictedContentMessage;
				}
				if (!onlySpecifiedHeaderValues && desiredValuesMatch) {
					return body;
				}
			}
			// Reaching this point in AND mode means no entry failed. If no entry was well formed,
			// the flag is still false and the content stays hidden, and in OR mode reaching here
			// always hides it.
			if (onlySpecifiedHeaderValues && desiredValuesMatch) {
				return body;
			}
			return restrictedContentMessage;
		}
		
		// Hide for desktop browsers when only mobile is allowed.
		if (CLIENT_MOBILE.equals(bravelix.stringValue(CLIENT_TYPE_PARAM_KEY))
		&& !BravelixMobile.isPhone()) {
			return restrictedContentMessage;
		}
		
		// Hide for phones when only desktop is allowed.
		if (CLIENT_DESKTOP.equals(bravelix.stringValue(CLIENT_TYPE_PARAM_KEY))
		&& BravelixMobile.isPhone()) {
			return restrictedContentMessage;
		}

		// The unnamed parameter "0" holds space keys separated by commas or whitespace, so "DOC,
		// TEAM  HR" gives DOC, TEAM and HR; without the parameter the array is empty.
		String[] spaces = bravelix.hasStringValue("0")
			? bravelix.stringValue("0").split("\\s*,\\s*|\\s+") : new String[]{};

		// Check to see if this content needs to be hidden for anonymous
		// or logged in users.
		if (Confluence.isAnonymousUser()) {
			// A value of "show" or "hide" for the current kind of user decides at once and skips
			// the permission checks below; any other value falls through.
			if (ALWAYS_HIDE.equals(bravelix.stringValue(ANONYMOUS_PARAM_KEY))) {
				return restrictedContentMessage;
			}
			if (ALWAYS_SHOW.equals(bravelix.stringValue(ANONYMOUS_PARAM_KEY))) {
				return body;
			}
		}
		else {
			if (ALWAYS_HIDE.equals(bravelix.stringValue(LOGGED_IN_PARAM_KEY))) {
				return restrictedContentMessage;
			}
			if (ALWAYS_SHOW.equals(bravelix.stringValue(LOGGED_IN_PARAM_KEY))) {
				return body;
			}
		}

		AbstractPage restrictPage
			= bravelix.pageFromValue(RESTRICT_PAGE_PARAM_KEY, null);
		// With no restrict page, spaces or users there is nothing left to check, so the body is
		// shown.
		if (restrictPage == null && spaces.length == 0
		&& !bravelix.hasUsersValue()) {
			return body;
		}

		if (restrictPage != null && ThemePress.canView(restrictPage)) {
			return body;
		}

		// should we match any spaces OR all spaces
		// any is the default
		if (bravelix.booleanValue(ANY_PARAM_KEY, true)) {
			for (String space : spaces) {
				if (Confluence.canReadSpace(space)) {
					return body;
				}
			}

			if (bravelix.hasUsersValue() && bravelix.isCurrentUserInUsers()) {
				return body;
			}
			return restrictedContentMessage;
		}
		else {
			// In all mode, a restrict page that is set has already failed the view check above, so
			// it hides the content.
			if (restrictPage != null) {
				return restrictedContentMessage;
			}
			for (String space : spaces) {
				if (!Confluence.canReadSpace(space)) {
					return restrictedContentMessage;
				}
			}
			if (bravelix.hasUsersValue() && !bravelix.isCurrentUserInUsers()) {
				return restrictedContentMessage;
			}
			return body;
		}
	}
	
	/**
	 * Lists each request header as an encoded name=value line ended by <br/>; String.valueOf turns
	 * a missing value into the text "null".
	 */
	protected String allHeaders() {
		StringBuilder sb = new StringBuilder();
		for (String name : Confluence.getHttpRequestHeaderNames()) {
			sb.append(HtmlUtil.htmlEncode(String.valueOf(name))).append("=")
				.append(HtmlUtil.htmlEncode(String.valueOf(Confluence.getHttpRequestHeaderValue(name)))).append("<br/>");
		}
		return sb.toString();
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
