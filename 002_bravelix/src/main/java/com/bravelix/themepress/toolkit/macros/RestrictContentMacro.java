/*
 * Decides whether the macro body is shown or replaced by a hidden placeholder span. The checks run
 * in a fixed order, and the first one that decides wins. HTTP header rules, if given, decide
 * alone. Then come client type, the anonymous/logged-in overrides, and finally restrict-page,
 * space and user permissions, combined with either any or all logic.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.v2.RenderMode;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.core.util.BravelixMobile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.util.ThemePress;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RestrictContentMacro extends BravelixBaseMacro {

    /**
     * Parameter names read through booleanValue and stringValue.
     */
    public static final String ANY_PARAM_KEY = "any";
    public static final String PARAGRAPH_PARAM_KEY = "paragraph";
    public static final String RESTRICT_PAGE_PARAM_KEY = "restrict-page";
    public static final String ANONYMOUS_PARAM_KEY = "anonymous";
    public static final String CLIENT_TYPE_PARAM_KEY = "client-type";
    public static final String LOGGED_IN_PARAM_KEY = "logged-in";
    public static final String HTTP_HEADER_FIELDS_KEY = "http-header-fields";
    public static final String ALL_HEADER_FIELDS_KEY = "all-header-fields";
    public static final String CONSOLATION_SELECTOR_KEY = "consolation-selector";
    /**
     * Values accepted by the anonymous and logged-in parameters; any other value falls through to
     * the permission checks.
     */
    public static final String ALWAYS_SHOW = "show";
    public static final String ALWAYS_HIDE = "hide";
    public static final String CLIENT_ALL = "all";
    public static final String CLIENT_DESKTOP = "desktop";
    public static final String CLIENT_MOBILE = "mobile";

    /**
     * The two halves of the placeholder, which is always a hidden empty span; a data-selector
     * attribute is placed between them only when consolation-selector is set.
     */
    public static final String RESTRICTED_CONTENT1 = "<span class='restricted-content' ";
    public static final String RESTRICTED_CONTENT2 = " style='display:none'></span>";

    @Override
    public synchronized String execute(
        @SuppressWarnings("rawtypes") Map parameters,
        String body, 
        ConversionContext conversionContext) 
        throws MacroExecutionException {

        super.execute(parameters, body, conversionContext);
        body = BravelixString.ensureOuterParagraph(body, booleanValue(PARAGRAPH_PARAM_KEY));
        String consolationSelector = stringValue(CONSOLATION_SELECTOR_KEY);
        // Example: consolation-selector ".login" gives <span class='restricted-content'
        // data-selector='.login' style='display:none'></span>.
        String restrictedContentMessage = 
            RESTRICTED_CONTENT1 +
            (BravelixString.isSet(consolationSelector) ? "data-selector='" + encodeAttribute(consolationSelector) + "'" : "") +
            RESTRICTED_CONTENT2;
        
        // When header rules are present, the result depends only on them; client type, user and
        // permission parameters are never reached.
        if (hasStringValue(HTTP_HEADER_FIELDS_KEY)) {            
            // With all-header-fields every rule must match; otherwise one matching rule is enough.
            boolean intersection = booleanValue(ALL_HEADER_FIELDS_KEY);
            boolean success = false;
            String headers = stringValue(HTTP_HEADER_FIELDS_KEY);
            // Rules look like "Name=value;Name2=/regex/"; any entry that doesn't split into
            // exactly two parts on "=" is skipped and never counts as a match.
            for (String headerField : BravelixString.split(headers, ";")) {
                List<String> headerFieldParts = BravelixString.split(headerField, "=");
                if (headerFieldParts.size() != 2) {
                    continue;
                }
                String desiredValue = headerFieldParts.get(1);
                String currentValue = Confluence.getHttpRequestHeaderValue(headerFieldParts.get(0));
                // A value in slashes is a regular expression that must match the whole header,
                // with a missing header tested as "". Otherwise the comparison ignores case, and a
                // missing header never matches because equalsIgnoreCase(null) is false.
                if (desiredValue.startsWith("/") && desiredValue.endsWith("/")) {
                    desiredValue = desiredValue.substring(1, desiredValue.length() - 1);
                    Pattern pattern = Pattern.compile(desiredValue);
                    Matcher matcher = pattern.matcher(currentValue == null ? "" : currentValue);
                    success = matcher.matches();
                } else {
                    success = desiredValue.equalsIgnoreCase(currentValue);
                }
                // These two checks end the loop early: the first failure decides all-mode, and the
                // first success decides any-mode.
                if (intersection && !success) {
                    return restrictedContentMessage;
                }
                if (!intersection && success) {
                    return body;
                }
            }
            return (intersection && success
                ? body
                : restrictedContentMessage);
        }
        
        // mobile hides the body from non-phones and desktop hides it from phones; any other
        // client-type value, such as all, has no effect.
        if (CLIENT_MOBILE.equals(stringValue(CLIENT_TYPE_PARAM_KEY)) && !BravelixMobile.isPhone()) {
            return restrictedContentMessage;
        }

        if (CLIENT_DESKTOP.equals(stringValue(CLIENT_TYPE_PARAM_KEY)) && BravelixMobile.isPhone()) {
            return restrictedContentMessage;
        }

        // Space keys come from the unnamed default parameter, e.g. {restrict-content:ONE,TWO}
        String[] spaces = (hasStringValue("0")
            ? stringValue("0").split("\\s*,\\s*|\\s+")
            : new String[] {});

        // show or hide here overrides every permission rule below for that kind of user; other
        // values fall through.
        if (Confluence.isAnonymousUser()) {
            if (ALWAYS_HIDE.equals(stringValue(ANONYMOUS_PARAM_KEY))) {
                return restrictedContentMessage;
            }
            if (ALWAYS_SHOW.equals(stringValue(ANONYMOUS_PARAM_KEY))) {
                return body;
            }
        } else {
            if (ALWAYS_HIDE.equals(stringValue(LOGGED_IN_PARAM_KEY))) {
                return restrictedContentMessage;
            }
            if (ALWAYS_SHOW.equals(stringValue(LOGGED_IN_PARAM_KEY))) {
                return body;
            }
        }

        AbstractPage restrictPage = pageFromValue(RESTRICT_PAGE_PARAM_KEY, null);
        // A users value counts as a restriction too, so the body is open to everyone only when
        // there is no page, no space and no users value.
        if (restrictPage == null && spaces.length == 0 && !hasUsersValue()) {
            // No restriction is specified, so show it
            return body;
        }
        // This check runs before the any/all split, so a viewable restrict-page shows the body in
        // both modes.
        if (restrictPage != null && ThemePress.canView(restrictPage)) {
            // User can view restrict-page, so show it
            return body;
        }

        // In any-mode, a restrict-page the user cannot view does not decide the result by itself;
        // a readable space or membership in users can still show the body.
        if (booleanValue(ANY_PARAM_KEY, true)) {
            // Default is 'any' so check for any read space permission (including users)
            for (String spaceKey : spaces) {
                if (Confluence.canReadSpace(spaceKey)) {
                    return body;
                }
            }
            if (hasUsersValue() && isCurrentUserInUsers()) {
                return body;
            }
            return restrictedContentMessage;
        } else {
            // if spaces were specified with 'any=false', demand all permissions
            if (restrictPage != null) {
                // Reaching here means a restrict-page was given and the check above found it not
                // viewable, so all-mode hides the body.
                return restrictedContentMessage;
            }
            // Every listed space must be readable, and an empty list passes; e.g. "ONE,TWO" with
            // read access only to ONE hides the body.
            for (String spaceKey : spaces) {
                if (!Confluence.canReadSpace(spaceKey)) {
                    return restrictedContentMessage;
                }
            }
            if (hasUsersValue() && !isCurrentUserInUsers()) {
                return restrictedContentMessage;
            }
            return body;
        }
    }

    /**
     * Escapes the five characters that could end or alter the single-quoted data-selector
     * attribute; for example "a'b<c" becomes "a&#39;b&lt;c". The ampersand is replaced per
     * character, so entities produced here are not escaped again.
     */
    private static String encodeAttribute(String value) {
        StringBuilder result = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                case '\'': result.append("&#39;"); break;
                default: result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Builds one "name=value<br/>" line for each request header name that Confluence reports, in
     * that order; values are appended as returned, including null.
     */
    protected String allHeaders() {
        StringBuilder result = new StringBuilder();
        for (String name : Confluence.getHttpRequestHeaderNames()) {
            result.append(name).append("=").append(
                Confluence.getHttpRequestHeaderValue(name)).append("<br/>");
        }
        return result.toString();
    }
    

    /**
     * These three inline overrides keep the old and new macro APIs agreeing that the body is
     * inline.
     */
    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.INLINE;
    }

    @Override
    public boolean isInline() {
        return true;
    }

    @Override
    public OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

}
