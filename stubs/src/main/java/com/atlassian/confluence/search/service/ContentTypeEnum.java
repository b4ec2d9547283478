/* Stand-in for the Confluence host: the kinds of content a search can be limited to, by their type names. */
package com.atlassian.confluence.search.service;

public enum ContentTypeEnum {
	/**
	 * Only three kinds here; Confluence's enum also has COMMENT and other kinds.
	 */
	PAGE("page"), BLOG("blogpost"), ATTACHMENT("attachment");

	private final String representation;

	ContentTypeEnum(String representation) {
		this.representation = representation;
	}

	/** The type name that content of this kind gives (ContentEntityObject.getType()). */
	public String getRepresentation() {
		return representation;
	}
}
