/*
 * Renders a blog tree for a space, and only when the macro sits on a blog post. A set key
 * parameter names the space and has to exist; without one, the current space is used. The chosen
 * space and a generated id go into the context for the blog-tree template.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.renderer.v2.RenderMode;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.SafeId;

import java.util.Map;

public class BlogTreeMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME =
		"theme-press/templates/macros/blog-tree.vm";

	@Override
	public synchronized String execute(Map parameters, String body,
		ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		// Any other content type is rejected with MacroExecutionException before any space lookup
		// happens.
		if (!isBlogPost()) {
			throw new MacroExecutionException("Only valid on blog posts (not regular or architect pages).");
		}
		// An unknown key is checked before spaceFromValue, so the error names it, for example
		// "Specified space key 'XYZ' does not exist."
		if (hasStringValue("key")) {
			if (!Confluence.isSpace(stringValue("key"))) {
				throw new MacroExecutionException(
					"Specified space key '" + stringValue("key")
						+ "' does not exist.");
			}
		}
		// hasStringValue is checked again here, so the same key drives both the validation and the
		// lookup.
		Space space = hasStringValue("key") ? spaceFromValue("key") : getSpace();
		velocityContextAdd("space", space);
		velocityContextAdd("blog-tree-id", SafeId.safeId("blog-tree"));
		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.INLINE;
	}

	@Override
	public boolean isInline() {
		return true;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

}
