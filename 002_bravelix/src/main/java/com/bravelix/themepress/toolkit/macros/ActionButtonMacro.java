/*
 * Renders an inline action button from the action-button template. After the base execute takes
 * the parameters, execute optionally splits image-name into a base name and an extension. It then
 * resolves the link target through handleComplexLinkValues from the link, url and selector
 * parameters and adds a generated element id before rendering. Every step writes into the Velocity
 * context that renderTemplate reads, so the values have to be added before that final call.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.core.util.SafeId;

import java.util.Map;

public class ActionButtonMacro extends BravelixNoBodyMacro {

	public static final String PAGE_PARAM = "link";
	public static final String URL_PARAM = "url";
	public static final String SELECTOR_PARAM = "selector";
	public static final String TEMPLATE_NAME =
		"theme-press/templates/macros/action-button.vm";

	@Override
	public synchronized String execute(Map parameters, String body,
		ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		String buttonName = stringValue("image-name");
		// With no image-name set, neither buttonName nor ext is added to the context.
		if (BravelixString.isSet(buttonName)) {
			String ext = BravelixFile.fileExtension(buttonName);
			velocityContextAdd(
				"buttonName", BravelixFile.nameWithoutExtension(buttonName));
			// When image-name has no extension, png is used; go.gif gives ext gif.
			velocityContextAdd("ext", BravelixString.isSet(ext) ? ext : "png");
		}
		handleComplexLinkValues(PAGE_PARAM, URL_PARAM, SELECTOR_PARAM, true);
		// Each render requests a new id with the action-button- prefix for the template to use.
		velocityContextAdd("uniqueId", SafeId.safeId("action-button-"));
		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

}
