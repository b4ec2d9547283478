/*
 * Renders an inline sharing bar for the current page with linked-in, twitter and email options. It
 * passes the template a generated element id and the page's absolute URL.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class SocialMediaBarMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/social-media-bar.vm";
	public static final String LINKED_IN = "linked-in";
	public static final String TWITTER = "twitter";
	public static final String EMAIL = "email";

	public String execute(
		Map parameters, String body, ConversionContext context)
		throws MacroExecutionException {
		super.execute(parameters, body, context);

		BravelixMacroContext bravelix
			= new BravelixMacroContext(parameters, body, context);
		// The element id for this bar starts with "social-media-bar-".
		bravelix.velocityContextAdd("uniqueId", localSafeId("social-media-bar-"));
		// The links share the page's full address, not its path on the site.
		bravelix.velocityContextAdd("pageUrl", Confluence.getPageURL(bravelix.getPage(), true));

		// default to enabling all OR the provided values
		if (!(bravelix.booleanValue(LINKED_IN))
		&& !(bravelix.booleanValue(TWITTER))
		&& !(bravelix.booleanValue(EMAIL))) {
			// All three options are switched on only when none of the flags is true. If only
			// twitter=true is given, this block adds nothing.
			bravelix.velocityContextAdd(LINKED_IN, true);
			bravelix.velocityContextAdd(TWITTER, true);
			bravelix.velocityContextAdd(EMAIL, true);
		}
		return renderTemplate(TEMPLATE_NAME, bravelix);
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
