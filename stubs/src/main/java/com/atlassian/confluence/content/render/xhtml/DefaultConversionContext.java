/* Stand-in for the Confluence host: the conversion context over a render context. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.renderer.RenderContext;

public class DefaultConversionContext implements ConversionContext {

	private final RenderContext renderContext;

	public DefaultConversionContext(RenderContext renderContext) {
		this.renderContext = renderContext == null ? new RenderContext(null) : renderContext;
	}

	@Override
	public ContentEntityObject getEntity() {
		return renderContext.getEntity();
	}

	@Override
	public String getSpaceKey() {
		return renderContext.getSpaceKey();
	}
}
