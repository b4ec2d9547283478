/*
 * Renders the macro body when the add-on named by the app-key parameter is enabled, and otherwise
 * emits a hidden, empty span that carries that key and an optional selector as data attributes.
 * execute builds the span by placing attribute values, each passed through escapeAttribute,
 * between the two string constants.
 */
package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

@SuppressWarnings("rawtypes")

public class BravelixAwarenessMacro extends BravelixBaseMacro {
	public static final String APP_KEY_PARAM = "app-key";
	public static final String CONSOLATION_SELECTOR_PARAM = "consolation-selector";
	/**
	 * These two halves wrap the data attributes, so the first must end with a space and the second
	 * must begin with one to keep the attributes apart.
	 */
	public static final String BRAVELIX_AWARENESS1 = "<span class='bravelix-awareness' ";
	public static final String BRAVELIX_AWARENESS2 = " style='display:none'></span>";

	@Override
	public @RequiresFormat(Format.Storage) String execute(Map parameters, String body,
		ConversionContext conversionContext)
			throws MacroExecutionException
	{
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);
		String appKey = macroContext.stringValue(APP_KEY_PARAM);
		if (Confluence.isAddOnEnabled(appKey))
		{
			return Confluence.render(body, macroContext.getPage());
		}

		// Add a hidden, empty awareness span
		String consolationSelector = macroContext.stringValue(CONSOLATION_SELECTOR_PARAM);
		// For app-key x and no selector this gives <span class='bravelix-awareness'
		// data-app-key='x'  style='display:none'></span>, with two spaces before style because the
		// empty selector part adds nothing.
		return BRAVELIX_AWARENESS1
			+ "data-app-key='"
			+ escapeAttribute(appKey)
			+ "' "
			+ (BravelixString.isSet(consolationSelector) ? "data-selector='" + escapeAttribute(consolationSelector) + "'" : "")
			+ BRAVELIX_AWARENESS2;
	}

	private static String escapeAttribute(String value)
	{
		// A null value comes back unchanged, and string concatenation in execute then writes it as
		// the text null.
		if (value == null)
		{
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (char c : value.toCharArray())
		{
			switch (c)
			{
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				// Single quotes must be escaped because execute wraps every attribute value in
				// single quotes, and an unescaped one would end the value early.
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
