/*
 * Wraps the macro's rendered body in markup produced by a Velocity template. The body may have its
 * outer paragraph stripped when the tag is a span, and may have its links converted by RichLinks.
 * It is then handed to the template together with alignment and border settings. Unlike the other
 * macros here, it extends BravelixBaseMacro and uses the body.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.html.RichLinks;

import java.util.Map;

public class WrapMacro extends BravelixBaseMacro {

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/wrap.vm";
	public static final String TAG_PARAM = "tag";
	public static final String BORDER_SIDE_PARAM = "border-side";
	public static final String ALIGN_PARAM = "align";
	public static final String FLOAT_PARAM = "float";
	public static final String DISPLAY_RICH_LINKS_PARAM = "display-rich-links";

	/**
	 * Camel-cased unlike the other parameter names. Its boolean value is passed straight to
	 * RichLinks.convertLinksInHTML.
	 */
	public static final String IGNORE_THUMBNAILS_PARAM = "ignoreThumbnails";

	public static final String BORDER_ALL = "all";

	@Override
	public String execute(Map params, String body, ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(params, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(params, body, conversionContext);

		// Case-insensitive, so "SPAN" also matches. Stripping the outer paragraph keeps a block
		// paragraph out of an inline span.
		if ("span".equalsIgnoreCase(macroContext.stringValue(TAG_PARAM))) {
			body = BravelixString.removeOuterParagraph(body);
		}

		// Runs after the paragraph removal, so links are converted in the already-stripped body.
		if (macroContext.booleanValue(DISPLAY_RICH_LINKS_PARAM)) {
			body = RichLinks.convertLinksInHTML(body, macroContext.booleanValue(IGNORE_THUMBNAILS_PARAM));
		}

		// Added only after both transformations, so the template sees the final body.
		macroContext.velocityContextAdd("body", body);

		// The value "all" is replaced by a null border-side entry. Any other value is left as it
		// is here.
		if (BORDER_ALL.equals(macroContext.stringValue(BORDER_SIDE_PARAM))) {
			macroContext.velocityContextAdd(BORDER_SIDE_PARAM, null);
		}

		// align takes priority and float is the fallback. With align unset and float "right", the
		// result is "right". If neither is set, no "align" entry is added.
		String align = macroContext.stringValue(ALIGN_PARAM, macroContext.stringValue(FLOAT_PARAM));

		if (BravelixString.isSet(align)) {
			macroContext.velocityContextAdd("align", align);
		}

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
