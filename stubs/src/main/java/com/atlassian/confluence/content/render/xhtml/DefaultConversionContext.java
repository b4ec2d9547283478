/* Stand-in for the Confluence host: the conversion context over a render context. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.renderer.RenderContext;

public class DefaultConversionContext implements ConversionContext {

	public static final String DISPLAY = "display";

	private final RenderContext renderContext;
	private final String outputType;

	public DefaultConversionContext(RenderContext renderContext) {
		this(renderContext, DISPLAY);
	}

	public DefaultConversionContext(RenderContext renderContext, String outputType) {
		this.renderContext = renderContext == null ? new RenderContext(null) : renderContext;
		this.outputType = outputType;
	}

	@Override
	public ContentEntityObject getEntity() {
		return renderContext.getEntity();
	}

	@Override
	public String getSpaceKey() {
		return renderContext.getSpaceKey();
	}

	@Override
	public String getOutputType() {
		return outputType;
	}

	@Override
	public RenderContext getPageContext() {
		return renderContext;
	}
}
