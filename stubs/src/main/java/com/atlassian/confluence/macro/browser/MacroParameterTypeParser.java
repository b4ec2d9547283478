/*
 * Stand-in for the Confluence host: turns a macro's string parameters into typed values. The host
 * holds no parameter types for plug-in macros, so each value keeps its string form.
 */
package com.atlassian.confluence.macro.browser;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.HashMap;
import java.util.Map;

public class MacroParameterTypeParser {

	/** Null for a missing or blank value. */
	public Object parseMacroParameter(String macroName, String name, String value, ConversionContext context) {
		return value == null || value.isBlank() ? null : value;
	}

	public Map<String, Object> parseMacroParameters(String macroName, Map<String, String> parameters,
			ConversionContext context) {
		Map<String, Object> typed = new HashMap<>();
		if (parameters != null) {
			for (Map.Entry<String, String> parameter : parameters.entrySet()) {
				Object value = parseMacroParameter(macroName, parameter.getKey(), parameter.getValue(), context);
				if (value != null) {
					typed.put(parameter.getKey(), value);
				}
			}
		}
		return typed;
	}
}
