/* Stand-in for the Confluence host: the content and space that markup is rendered for. */
package com.atlassian.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;

public class RenderContext {

	private final ContentEntityObject entity;

	/** The entity may be null: markup rendered for no page. */
	public RenderContext(ContentEntityObject entity) {
		this.entity = entity;
	}

	public ContentEntityObject getEntity() {
		return entity;
	}

	public String getSpaceKey() {
		return entity instanceof SpaceContentEntityObject ? ((SpaceContentEntityObject) entity).getSpaceKey() : null;
	}
}
