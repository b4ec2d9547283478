/*
 * Renders the page-title template inline, passing the macro's color and hover-color parameters
 * after converting each through the properties of the theme assigned to the current space. The
 * theme name is looked up from the space first, so the same parameter value can convert
 * differently in spaces that use different themes.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.themepress.model.SpaceWrapper;
import com.bravelix.themepress.settings.ThemeProperties;

import java.util.Map;

public class PageTitleMacro extends BravelixNoBodyMacro {
	
	protected static final String COLOR_PARAM = "color";
	protected static final String HOVER_COLOR_PARAM = "hover-color";
	
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/page-title.vm";
	
	@Override
	public String execute(Map parameters, String body, ConversionContext context) throws MacroExecutionException
	{
		super.execute(parameters, body, context);
		BravelixMacroContext bravelix = new BravelixMacroContext(parameters, body, context);
		// The theme comes from the space of the content being rendered, so where the macro is
		// placed decides which color conversion applies.
		String themeName = SpaceWrapper.get(bravelix.getSpace()).getThemeName();
		ThemeProperties themeProperties = ThemeProperties.getThemeProperties(themeName);
		// The template receives the converted values under the same keys as the raw parameters,
		// "color" and "hover-color".
		bravelix.velocityContextAdd("color", themeProperties.convertColor(bravelix.stringValue(COLOR_PARAM)));
		bravelix.velocityContextAdd("hover-color", themeProperties.convertColor(bravelix.stringValue(HOVER_COLOR_PARAM)));
		return renderTemplate(TEMPLATE_NAME, bravelix);
	}

	public boolean isInline() { return true; }
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

}
