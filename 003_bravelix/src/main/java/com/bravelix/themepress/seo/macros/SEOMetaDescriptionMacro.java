/*
 * Macro that takes its first unnamed parameter ("0") and saves it as the current page's meta
 * description content property, while rendering nothing inline.
 */
package com.bravelix.themepress.seo.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.themepress.seo.util.BravelixSEO;

import java.util.Map;

public class SEOMetaDescriptionMacro
	extends BravelixNoBodyMacro
{
	/**
	 * Synchronized, so only one call at a time runs execute on the same macro instance.
	 */
	@Override
	public synchronized String execute(
		Map parameters,
		String body,
		ConversionContext conversionContext)
		throws MacroExecutionException
	{
		super.execute(parameters, body, conversionContext);
		BravelixSEO.setMetaDescription(getPage(), stringValue("0"));
		// The empty string means the macro adds no visible markup; its effect is the stored
		// property.
		return "";
	}

	@Override
	public Macro.OutputType getOutputType()
	{
		return Macro.OutputType.INLINE;
	}
}
