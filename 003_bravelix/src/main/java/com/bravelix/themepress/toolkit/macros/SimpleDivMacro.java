package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.HtmlUtil;
import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

/**
 * Renders the body in a span or a div with the subclass's CSS class.
 */
public abstract class SimpleDivMacro extends BravelixBaseMacro {

	@Override
	public synchronized String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		// This is called first, so the call is recorded before getCssClass runs; a subclass may
		// base that on the parameters.
		super.execute(parameters, body, conversionContext);
		String tag = isSpan() ? "span" : "div";
		// A span cannot hold the paragraph the editor puts around the body.
		String content = isSpan() ? BravelixString.removeOuterParagraph(body) : body;
		// The CSS class is HTML-encoded; the body goes in as it is.
		return "<" + tag + " class=\"" + HtmlUtil.htmlEncode(getCssClass()) + "\">" + (content == null ? "" : content)
				+ "</" + tag + ">";
	}

	/**
	 * The output type follows the tag, so the host treats a span as inline and a div as a block.
	 */
	@Override
	public OutputType getOutputType() {
		return isSpan() ? OutputType.INLINE : OutputType.BLOCK;
	}

	protected abstract boolean isSpan();

	protected abstract String getCssClass();
}
