/*
 * Fetches pages or parses HTML strings with jsoup, then pulls out text, attribute values and meta
 * tag content with CSS selectors; it also cuts host names and protocols out of URLs. A failed
 * fetch gives a null Document, which getElements turns into an empty result. The value and text
 * helpers then return "" and the meta helpers return null.
 */
package com.bravelix.themepress.html;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixString;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BravelixHTML {

	public static Document getDocument(String uri) {
		try {
			Connection connection = Jsoup.connect(uri)
				.ignoreContentType(true).followRedirects(true)
				.userAgent(
					"Mozilla/5.0 " +
					"facebookexternalhit/1.1 Facebot " +
					"Twitterbot/1.0 " +
					"Slackbot-LinkExpanding 1.0 " +
					"(+https://api.slack.com/robots)"
				);
			// Session cookies are attached only to URLs under the Confluence base URL.
			if (isConfluenceUrl(uri)) {
				connection.cookies(Confluence.getCookieMap());
			}
			// Any failure is logged with the URL but without the exception, and the method returns
			// null.
			return connection.get();
		} catch (Exception ex) {
			BravelixLog.logError("Unable to read URL: " + uri);
		}
		return null;
	}
	
	private static boolean isConfluenceUrl(String uri) {
		String baseUrl = Confluence.getBaseUrl();
		if (uri == null || !BravelixString.isSet(baseUrl)) {
			return false;
		}
		// A base ending in "/" already ends on a boundary; otherwise the base must be followed by
		// the end, "/", "?" or "#", so a base ending in /wiki does not match a URL continuing
		// /wikis.
		if (baseUrl.endsWith("/")) {
			return uri.startsWith(baseUrl);
		}
		return uri.equals(baseUrl) ||
			uri.startsWith(baseUrl + "/") ||
			uri.startsWith(baseUrl + "?") ||
			uri.startsWith(baseUrl + "#");
	}
	
	public static Document getDocumentFromHtml(String html) {
		return Jsoup.parse(html);
	}
	
	public static String getHostName(String uri) {
		String hostName = BravelixString.split(uri, "://").last();
		hostName = BravelixString.split(hostName, "\\?").first();
		hostName = BravelixString.split(hostName, "#").first();
		hostName = BravelixString.split(hostName, "/").first();
		hostName = BravelixString.split(hostName, ":").first();
		return hostName;
	}
	
	public static String getProtocol(String uri) {
		return uri.contains("://") ? BravelixString.split(uri, "//").first() : "";
	}

	public static Elements getElements(String html, String cssQuery) {
		return getElements(getDocumentFromHtml(html), cssQuery);
	}
	
	public static Elements getElements(Document document, String cssQuery) {
		return document == null ? new Elements() : document.select(cssQuery);
	}
	
	public static Elements getElementsFromUrl(String uri, String cssQuery) {
		return getElements(getDocument(uri), cssQuery);
	}
	
	public static String getValue(String uri, String cssQuery, String attr) {
		return getValue(getDocument(uri), cssQuery, attr);
	}
	
	public static String getValue(Document document, String cssQuery, String attr) {
		Elements elements = getElements(document, cssQuery);
		return elements.isEmpty() ? "" : elements.first().attr(attr);
	}
	
	public static String getText(String uri, String cssQuery) {
		return getText(getDocument(uri), cssQuery);
	}
	
	/**
	 * Returns the text of the first match that has non-blank text, skipping empty elements.
	 */
	public static String getText(Document document, String cssQuery) {
		Elements elements = getElements(document, cssQuery);
		for (Element element: elements) {
			if (BravelixString.isSet(element.text())) { 
				return element.text();
			}
		}
		return "";
	}
	
	public static String getTextFromHtml(String html, String cssQuery) {
		return getText(getDocumentFromHtml(html), cssQuery);
	}
	
	public static String getMeta(String uri, String name) {
		return getMeta(getDocument(uri), name);
	}
	
	/**
	 * Names are tried in order, and the first with content wins.
	 */
	public static String getMeta(Document document, String... names) {
		for (String name : names) {
			String result = getMetaTagNameOrProperty(document, name);
			if (result != null) {
				return result;
			}
		}
		return null;
	}
	
	/**
	 * A match on the name attribute is preferred; the property attribute is tried only when it
	 * gives nothing.
	 */
	public static String getMetaTagNameOrProperty(Document document, String tag) {
		String result = getMetaTag(document, "name", tag);
		if (!BravelixString.isSet(result)) {
			result = getMetaTag(document, "property", tag);
		}
		return result;
	}
	
	public static String getMetaTag(Document document, String prop, String tag) {
		if (document == null || prop == null || tag == null) {
			return null;
		}
		// Only the first matching tag is read, and blank content counts as no match.
		Elements elements = document.select("meta[" + prop + "='" + tag + "']");
		if (!elements.isEmpty()) {
			String result = elements.first().attr("content");
			if (BravelixString.isSet(result)) {
				return result;
			}
		}
		return null;
	}
}
