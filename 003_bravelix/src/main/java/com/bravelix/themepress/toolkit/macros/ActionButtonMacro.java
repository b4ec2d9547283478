/*
 * Renders an inline button from a Velocity template, with an optional image, a target given as a
 * page link, a URL or a selector, and a per-render unique id. Parameters pass through a fresh
 * macro context into the template.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

public class ActionButtonMacro extends BravelixNoBodyMacro {
	public static final String NAME = "action-button";
	public static final String PAGE_PARAM = "link";
	public static final String URL_PARAM = "url";
	public static final String SELECTOR_PARAM = "selector";

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/action-button.vm";

	@Override
	public String execute(@SuppressWarnings("rawtypes") Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		// The base class runs first, before any of this macro's values are put into the template
		// context.
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

		String buttonName = macroContext.stringValue("image-name");
		if (BravelixString.isSet(buttonName)) {
			// The image name is split into base name and extension; when no extension comes back,
			// "png" is used, so "go" renders as go with png.
			String ext = BravelixFile.fileExtension(buttonName);
			macroContext.velocityContextAdd("buttonName", BravelixFile.nameWithoutExtension(buttonName));
			macroContext.velocityContextAdd("ext", BravelixString.isSet(ext) ? ext : "png");
		}
		// Resolves the target from link, url or selector into template values.
		macroContext.handleComplexLinkValues(PAGE_PARAM, URL_PARAM, SELECTOR_PARAM, true);
		// The id prefix keeps several buttons on one page distinct.
		macroContext.velocityContextAdd("uniqueId", this.localSafeId("action-button-"));

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
