/*
 * Renders one fixed Velocity template and adds nothing to its context; execute passes the call to
 * the base class first, then renders.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixBaseMacro;

import java.util.Map;

public class CurrentWindowMacro extends BravelixBaseMacro {

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/target-current.vm";

	public CurrentWindowMacro() {
		super();
	}

	/**
	 * Synchronized, so renders that share this instance run one at a time.
	 */
	@Override
	public synchronized String execute(@SuppressWarnings("rawtypes") Map parameters,
			String bodyText, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, bodyText, conversionContext);
		return renderTemplate(TEMPLATE_NAME);
	}
}
