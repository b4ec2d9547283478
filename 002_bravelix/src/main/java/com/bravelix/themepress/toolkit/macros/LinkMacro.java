/*
 * Renders a styled link inline. It splits an optional image-name into a base name and an
 * extension, and resolves the target through the base class's link handling; unlike the image-map
 * area, an error there is not caught and fails the macro. It then passes a unique id and the
 * HTML-encoded text and title to the template.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.HtmlUtil;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.core.util.SafeId;

import java.util.Map;

public class LinkMacro extends BravelixNoBodyMacro {

	public static final String PAGE_PARAM = "link";
	public static final String URL_PARAM = "url";
	public static final String SELECTOR_PARAM = "selector";
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/link.vm";

	@Override
	public synchronized String execute(@SuppressWarnings("rawtypes") Map parameters,
			String bodyText, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, bodyText, conversionContext);

		// process buttonName
		String buttonName = stringValue("image-name");
		if (BravelixString.isSet(buttonName)) {
			String ext = BravelixFile.fileExtension(buttonName);
			velocityContextAdd("buttonName", BravelixFile.nameWithoutExtension(buttonName));
			// When fileExtension finds no extension, png is used; for example, an image-name with
			// none gives ext png.
			velocityContextAdd("ext", BravelixString.isSet(ext) ? ext : "png");
		}

		// process link
		handleComplexLinkValues(PAGE_PARAM, URL_PARAM, SELECTOR_PARAM);

		// template values
		velocityContextAdd("uniqueId", SafeId.safeId("link-"));
		velocityContextAdd("textHTML", htmlEncoded(stringValue("text")));
		velocityContextAdd("titleHTML", htmlEncoded(stringValue("title")));

		return renderTemplate(TEMPLATE_NAME);
	}

	/**
	 * Encoding makes markup in text or title show as text; null passes through, so the template
	 * can tell an absent value from an empty one.
	 */
	private static String htmlEncoded(String value) {
		return value == null ? null : HtmlUtil.htmlEncode(value);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
