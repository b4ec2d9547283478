/*
 * Renders, inline, every section of another page named by the page parameter. execute resolves
 * that page and rejects a missing parameter, an unknown page or the current page itself. It then
 * puts the page's rendered sections into the Velocity template as includedContent.
 */
package com.bravelix.themepress.architect.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.v2.RenderMode;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.themepress.model.PageWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IncludeSectionMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME = "bravelix-architect/templates/include-section.vm";

	/**
	 * This is set on each execute call and read by getIncludedContent, so that method has a page
	 * only after execute has resolved one.
	 */
	protected AbstractPage includePage;

	@Override
	synchronized public String execute(Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);

		if (!hasStringValue("page"))
			throw new MacroExecutionException("Missing parameter: Page");
		setIncludePage(pageFromValue("page", null));
		if (getIncludePage() == null)
			throw new MacroExecutionException("Couldn't find page: "
					+ stringValue("page"));
		// The page is compared by reference with the page being rendered, so a page cannot pull
		// its own sections into itself.
		if (getIncludePage() == getPage())
			throw new MacroExecutionException(
					"Including content from the current page is not allowed.");

		try {
			velocityContextAdd("includedContent", getIncludedContent());
		} catch (Exception ex) {
			throw new MacroExecutionException("Couldn't read the sections of "
					+ getIncludePage(), ex);
		}
		return renderTemplate(TEMPLATE_NAME);
	}

	/**
	 * The included page's sections (its blocks), each rendered.
	 */
	public List<String> getIncludedContent() throws Exception {
		// This passes an empty list of section names and false for render-without-sections.
		return PageWrapper.get(getIncludePage()).renderBlocks(
				new ArrayList<String>(), false);
	}

	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.INLINE;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

	public AbstractPage getIncludePage() {
		return includePage;
	}

	public void setIncludePage(AbstractPage includePage) {
		this.includePage = includePage;
	}

}
