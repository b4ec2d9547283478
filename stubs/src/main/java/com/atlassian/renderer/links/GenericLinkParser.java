/* Stand-in for the Confluence host: splits a link as written in a macro parameter ("body|KEY:Title#anchor"). */
package com.atlassian.renderer.links;

public class GenericLinkParser {

	private final String linkBody;
	private final String spaceKey;
	private final String destinationTitle;
	private final String anchor;

	/**
	 * The text before a "|" is the link's body; after it (or the whole text without one) comes
	 * the destination: an optional space key and ":", the title, and an optional "#" and anchor.
	 */
	public GenericLinkParser(String linkText) {
		String text = linkText == null ? "" : linkText.trim();
		int bar = text.indexOf('|');
		String body = bar < 0 ? null : text.substring(0, bar).trim();
		text = bar < 0 ? text : text.substring(bar + 1).trim();
		int hash = text.indexOf('#');
		anchor = hash < 0 ? null : text.substring(hash + 1).trim();
		String destination = hash < 0 ? text : text.substring(0, hash).trim();
		int colon = destination.indexOf(':');
		spaceKey = colon < 0 ? null : destination.substring(0, colon).trim();
		destinationTitle = colon < 0 ? destination : destination.substring(colon + 1).trim();
		linkBody = body == null || body.isEmpty() ? text : body;
	}

	/** The text the link shows: its body, or the link as written when it names none. */
	public String getLinkBody() {
		return linkBody;
	}

	/** Null when the link names no space. */
	public String getSpaceKey() {
		return spaceKey;
	}

	public String getDestinationTitle() {
		return destinationTitle;
	}

	/** Null when the link names no anchor. */
	public String getAnchor() {
		return anchor;
	}
}
