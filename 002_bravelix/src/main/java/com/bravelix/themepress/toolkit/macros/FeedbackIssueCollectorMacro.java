/*
 * Renders a fixed issue-collector template as inline output and adds nothing to the context beyond
 * what the base class does; execute calls the base class first, then renders.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class FeedbackIssueCollectorMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/theme-press-feedback-issue-collector.vm";

	public FeedbackIssueCollectorMacro() {
		super();
	}

	@Override
	public synchronized String execute(@SuppressWarnings("rawtypes") Map parameters,
			String bodyText, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, bodyText, conversionContext);
		return renderTemplate(TEMPLATE_NAME);
	}

	/**
	 * Inline output lets the macro sit inside a paragraph instead of becoming a block of its own.
	 */
	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
