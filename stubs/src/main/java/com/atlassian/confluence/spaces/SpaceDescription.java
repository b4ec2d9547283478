/* Stand-in for the Confluence host: the description of a space, held as content so it can carry labels. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ContentEntityObject;

public class SpaceDescription extends ContentEntityObject {

	public static final String CONTENT_TYPE = "spacedesc";

	@Override
	public String getType() {
		return CONTENT_TYPE;
	}
}
