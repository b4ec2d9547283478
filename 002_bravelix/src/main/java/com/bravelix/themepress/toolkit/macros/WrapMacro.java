/*
 * Renders the macro body through a Velocity template after adjusting three context entries. A span
 * tag gets the body without its outer paragraph, a border side of "all" is cleared to null, and
 * align falls back to the float parameter. Output is block-level.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

public class WrapMacro extends BravelixBaseMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/wrap.vm";
	public static final String TAG_PARAM = "tag";
	public static final String BORDER_SIDE_PARAM = "border-side";
	public static final String ALIGN_PARAM = "align";
	public static final String FLOAT_PARAM = "float";
	public static final String BORDER_ALL = "all";

	@Override
	public synchronized String execute(
			Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);

		// A paragraph cannot sit inside a span in HTML, so for a span the body is re-added with
		// its outer paragraph removed. The tag value is dereferenced directly and must resolve to
		// a string.
		if (stringValue(TAG_PARAM).equalsIgnoreCase("span")) {
			velocityContextAdd("body", BravelixString.removeOuterParagraph(body));
		}

		// "all" is replaced by null in the context, so the template receives no specific side.
		if (BORDER_ALL.equals(stringValue(BORDER_SIDE_PARAM))) {
			velocityContextAdd(BORDER_SIDE_PARAM, null);
		}

		// align wins when set, otherwise float is used: align unset and float "right" gives
		// "right".
		String align = stringValue(ALIGN_PARAM, stringValue(FLOAT_PARAM));
		if (BravelixString.isSet(align)) {
			velocityContextAdd(ALIGN_PARAM, align);
		}

		return renderTemplate(TEMPLATE_NAME);
	}
	
	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}
}
