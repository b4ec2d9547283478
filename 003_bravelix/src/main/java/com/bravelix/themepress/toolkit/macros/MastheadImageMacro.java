/*
 * Renders a masthead from an image attached to a page. execute requires the image parameter and
 * resolves the page holding the image. It then checks that the attachment exists and adds the
 * position, repeat and size values, with defaults, before rendering the masthead-image template.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class MastheadImageMacro extends BravelixNoBodyMacro {

	public String execute(Map params, String body, ConversionContext ctx) throws MacroExecutionException {
		super.execute(params, body, ctx);
		BravelixMacroContext macroContext = new BravelixMacroContext(params, body, ctx);

		// Both checks throw MacroExecutionException instead of rendering, so nothing is output for
		// a missing image name or for an image not attached to the chosen page.
		if (!macroContext.hasStringValue(IMAGE_PARAM)) {
			throw new MacroExecutionException("No image specified.");
		}

		// The "page" parameter names the page whose attachments are searched; without it, the
		// current page is used. The resolved page object, not the raw parameter, is what reaches
		// the template.
		AbstractPage attachmentPage = macroContext.pageFromValue("page", macroContext.getPage());
		macroContext.velocityContextAdd(PAGE_PARAM, attachmentPage);

		String imageName = macroContext.stringValue(IMAGE_PARAM);
		if (!Confluence.pageHasAttachment(attachmentPage, imageName)) {
			throw new MacroExecutionException(imageName + " not found on " + attachmentPage);
		}

		// Defaults are position "center center", repeat "no-repeat" and size "center", each stored
		// under its parameter name.
		macroContext.velocityContextAdd(POSITION_PARAM, macroContext.stringValue(POSITION_PARAM, "center center"));
		macroContext.velocityContextAdd(REPEAT_PARAM, macroContext.stringValue(REPEAT_PARAM, "no-repeat"));
		macroContext.velocityContextAdd(SIZE_PARAM, macroContext.stringValue(SIZE_PARAM, "center"));

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

	public static final String PAGE_PARAM = "page";

	public static final String IMAGE_PARAM = "image";

	public static final String POSITION_PARAM = "position";

	public static final String REPEAT_PARAM = "repeat";

	public static final String SIZE_PARAM = "size";

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/masthead-image.vm";
}
