package com.bravelix.themepress.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixMap;
import com.bravelix.core.util.BravelixString;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MacroParser {
	public static final String TRUE_PARAM_VALUE = "true";
	public static final String FALSE_PARAM_VALUE = "false";
	
	public static boolean booleanFromParameter(String aString) {
		// Case-insensitive: "TRUE" and "True" give true. Null, blank and any other text give
		// false.
		return TRUE_PARAM_VALUE.equalsIgnoreCase(aString);
	}
	
	/**
	 * Returns a copy of the macro.
	 */
	public static MacroDefinition clone(MacroDefinition macro) {
		MacroDefinition clone = new MacroDefinition();
		MacroParser.copy(macro, clone);
		return clone;
	}
	
	/**
	 * Returns whether or not the specified macroList contains the specified
	 * aMacro.
	 */
	public static boolean contains(List<MacroDefinition> macroList, MacroDefinition aMacro) {
		// A null list or a null macro is treated as not found rather than an error.
		if (macroList == null || aMacro == null) { return false; }
		for (MacroDefinition macro : macroList) {
			if (equals(macro, aMacro)) { return true; }
		}
		return false;
	}
	
	public static boolean containsMacro(AbstractPage abstractPage, String macroName) {
		return containsMacro(abstractPage, macroName, true);
	}
	
	public static boolean containsMacro(AbstractPage abstractPage, String macroName, boolean useDraft) {
		try {
			// Parse failures are logged and reported as absent, so callers cannot distinguish "no
			// macro" from "unreadable page".
			return !extractMacros(abstractPage, macroName, useDraft).isEmpty();
		} catch (XhtmlException ex) {
			BravelixLog.logError("Unable to parse XHTML storage format for page: " + abstractPage, ex);
			return false;
		}
	}
	
	/**
	 * Returns whether or not the specified macroList contains a macro that
	 * matches the specified aMacro in the specified list of parameters
	 * @param macroList
	 * @param aMacro
	 * @param parameters can be null. If non-null, only the specified parameters
	 * will be considered when matching.
	 */
	public static boolean containsUsingParameterMatch(List<MacroDefinition> macroList, MacroDefinition aMacro, List<String> parameters) {
		if (macroList == null || aMacro == null) { return false; }
		for (MacroDefinition macro : macroList) {
			if (equalsNameAndParameters(macro, aMacro, parameters)) { return true; }
		}
		return false;
	}
	
	/**
	 * Copies the sourceMacro to the targetMacro. The parameter map is copied,
	 * while the body and typed parameters are shared between the two macros.
	 */
	public static void copy(MacroDefinition sourceMacro, MacroDefinition targetMacro) {
		MacroParser.setName(targetMacro, sourceMacro.getName());
		MacroParser.setBody(targetMacro, sourceMacro.getBody());
		targetMacro.setDefaultParameterValue(sourceMacro.getDefaultParameterValue());
		// The parameter maps are copied, so later setParameter calls on the target do not
		// touch the source.
		targetMacro.setParameters(new HashMap<String, String>(sourceMacro.getParameters()));
		// Keep the typed parameters in sync with the string parameters.
		if (MacroParser.useTypedParameters()) {
			// The storage version is copied with the typed parameters so that the target
			// serialises them the same way as the source.
			targetMacro.setStorageVersion(sourceMacro.getStorageVersion());
			targetMacro.setTypedParameters(new HashMap<String, Object>(sourceMacro.getTypedParameters()));
		}
	} 
	
	/**
	 * Returns a new macro of the specified name, with no parameters and no body.
	 */
	public static MacroDefinition createMacroDefinition(String name) {
		MacroDefinition macro = new MacroDefinition();
		MacroParser.setName(macro, name);
		return macro;
	}
	
	/**
	 * Returns whether or not the specified macro1 equals the specified macro2.
	 */
	public static boolean equals(MacroDefinition macro1, MacroDefinition macro2) {
		// Two nulls, or the same instance, are equal.
		if (macro1 == macro2) { return true; }
		if (macro1 == null && macro2 != null) { return false; }
		if (macro1 != null && macro2 == null) { return false; }
		// getBodyText is called on both macros unchecked. The null checks above guarantee both
		// macros are non-null here, and the comparison is case-sensitive.
		if (!macro1.getBodyText().equals(macro2.getBodyText())) { return false; }
		if (!BravelixString.equal(macro1.getDefaultParameterValue(), macro2.getDefaultParameterValue())) { return false; }
		if (!BravelixString.equal(macro1.getName(), macro2.getName())) { return false; }
		if (!BravelixMap.equals(macro1.getParameters(), macro2.getParameters())) { return false; }
		// Typed parameters take part in equality only from 5.3. Before that, two macros that
		// differ only in typed values compare equal.
		if (MacroParser.useTypedParameters() && !BravelixMap.equals(macro1.getTypedParameters(), macro2.getTypedParameters())) { return false; }
		return true;
	}
	
	/**
	 * Returns whether or not the specified macro1 equals the specified macro2
	 * in name and parameters.
	 * @param macro1
	 * @param macro2
	 * @param parameters can be null. If non-null, only the specified parameters
	 * will be considered when matching.
	 */
	public static boolean equalsNameAndParameters(MacroDefinition macro1, MacroDefinition macro2, List<String> parameters) {
		if (macro1 == null && macro2 == null) { return true; }
		if (macro1 == null || macro2 == null) { return false; }
		// Names compare case-sensitively here, unlike the case-insensitive name filter used during
		// extraction. With parameters null, BravelixMap decides which keys are compared.
		return macro1.getName().equals(macro2.getName()) && BravelixMap.equalsKeySubset(macro1.getParameters(), macro2.getParameters(), parameters);
	}
    
	public static List<MacroDefinition> extractMacros(AbstractPage abstractPage) throws XhtmlException {
		return extractMacros(abstractPage, true);
	}

	public static List<MacroDefinition> extractMacros(AbstractPage abstractPage, boolean useDraft) throws XhtmlException {
		return extractMacros(abstractPage, null, useDraft);
	}

	public static List<MacroDefinition> extractMacros(AbstractPage abstractPage, String macroName) throws XhtmlException {
		return extractMacros(abstractPage, macroName, true);
	}

	/**
	 * Returns the macros of the specified macroName on the page that have the
	 * specified parameter. Where the second argument is storage format rather
	 * than a macro name (a macro name holds no markup), returns the macros of
	 * the name given third in that storage format instead.
	 */
	public static List<MacroDefinition> extractMacros(AbstractPage abstractPage, String macroNameOrStorageFormat, String parameterOrMacroName) throws XhtmlException {
		if (macroNameOrStorageFormat != null && macroNameOrStorageFormat.contains("<")) {
			return extractMacrosFromStorageFormat(abstractPage, macroNameOrStorageFormat, parameterOrMacroName);
		}
		return extractMacros(abstractPage, macroNameOrStorageFormat, parameterOrMacroName, true);
	}

	public static List<MacroDefinition> extractMacros(AbstractPage abstractPage, String macroName, boolean useDraft) throws XhtmlException {
		return extractMacros(abstractPage, macroName, null, useDraft);
	}

	public static List<MacroDefinition> extractMacros(AbstractPage abstractPage, String macroName, String parameter, boolean useDraft) throws XhtmlException {
		return extractMacros(abstractPage, macroName, parameter, null, useDraft);
	}

	public static List<MacroDefinition> extractMacros(AbstractPage abstractPage, String macroName, String parameter, String value) throws XhtmlException {
		return extractMacros(abstractPage, macroName, parameter, value, true);
	}

	public static List<MacroDefinition> extractMacros(AbstractPage abstractPage, String macroName, String parameter, String value, boolean useDraft) throws XhtmlException {
		List<MacroDefinition> macros = new ArrayList<MacroDefinition>();
		// A null page yields an empty modifiable list without touching the page body.
		if (abstractPage == null) { return macros; }
		return extractMacrosFromStorageFormat(abstractPage, ThemePress.getBodyAsString(abstractPage, useDraft), macroName, parameter, value);
	}
    
	/**
	 * Returns all the macros in the specified storageFormat.
	 * @throws XhtmlException
	 */
	public static List<MacroDefinition> extractMacrosFromStorageFormat(AbstractPage abstractPage, String storageFormat) throws XhtmlException {
		return extractMacrosFromStorageFormat(abstractPage, storageFormat, null);
	}
	
	/**
	 * Returns all the macros of the specified macroName in the specified storageFormat.
	 * @throws XhtmlException
	 */
	public static List<MacroDefinition> extractMacrosFromStorageFormat(AbstractPage abstractPage, String storageFormat, String macroName) throws XhtmlException {
		return extractMacrosFromStorageFormat(abstractPage, storageFormat, macroName, null);
	}
	
	/**
	 * Returns all the macros of the specified macroName in the specified storageFormat.
	 * @throws XhtmlException
	 */
	public static List<MacroDefinition> extractMacrosFromStorageFormat(AbstractPage abstractPage, String storageFormat, String macroName, String parameter) throws XhtmlException {
		return extractMacrosFromStorageFormat(abstractPage, storageFormat, macroName, parameter, null);
	}
    
	/**
	 * Returns all the macros of the specified macroName in the specified storageFormat.
	 * @throws XhtmlException
	 */
	public static List<MacroDefinition> extractMacrosFromStorageFormat(
			final AbstractPage contextPage, String storageFormat, 
			final String macroName, final String parameter, final String value) throws XhtmlException {
		final List<MacroDefinition> macros = new ArrayList<MacroDefinition>();
		Calendar start = ThemePress.startTimestamp("Extracting " + macroName + " macros from " + contextPage + 
			" for " + parameter + " = " + value);
		// A null or blank storage format returns the empty list before any parsing. The start
		// timestamp is then never stopped.
		if (!BravelixString.isSet(storageFormat)) { return macros; }
	    final ConversionContext context = Confluence.getConversionContext(contextPage);
		Confluence.getXhtmlContent().replaceMacroDefinitionsWithString(storageFormat, context, 
			new MacroDefinitionReplacer() {
			// The replacer is used only to visit every macro in document order. Each macro is
			// written back as storage so the returned string is discarded unchanged, and the list
			// fills in the order macros appear.
			public String replace(MacroDefinition macro) throws XhtmlException {
				// && binds tighter than ||, so when macroName is unset every macro is added and
				// parameter and value are not checked. The parameter filter applies only together
				// with a name, and the name match ignores case.
				if (!BravelixString.isSet(macroName) || macro.getName().equalsIgnoreCase(macroName)
						&& MacroParser.hasParameter(macro, parameter, value)) {
					macros.add(macro);
				}
				// Returning the macro's own storage keeps the parse side-effect free for the
				// caller's list.
				return Confluence.getXhtmlContent().convertMacroDefinitionToStorage(macro, context);
			}
		});
		ThemePress.stopTimestamp("Extracting " + macroName + " macros from " + contextPage + 
			" for " + parameter + " = " + value, start);
		return macros;
	}
	
	/**
	 * Returns the first macro on the page
	 * @throws XhtmlException
	 */
	public static MacroDefinition firstMacro(AbstractPage abstractPage) throws XhtmlException {
		return firstMacro(abstractPage, true);
	}

	/**
	 * Returns the first macro on the page
	 * @throws XhtmlException
	 */
	public static MacroDefinition firstMacro(AbstractPage abstractPage, boolean useDraft) throws XhtmlException {
		return firstMacro(abstractPage, null, useDraft);
	}

	/**
	 * Returns the first macro of the specified macroName on the page.
	 * @throws XhtmlException
	 */
	public static MacroDefinition firstMacro(AbstractPage abstractPage, String macroName) throws XhtmlException {
		return firstMacro(abstractPage, macroName, true);
	}

	/**
	 * Returns the first macro of the specified macroName on the page.
	 * @throws XhtmlException
	 */
	public static MacroDefinition firstMacro(AbstractPage abstractPage, String macroName, boolean useDraft) throws XhtmlException {
		return firstMacro(abstractPage, macroName, null, useDraft);
	}

	/**
	 * Returns the first macro of the specified macroName on the page. If
	 * parameter is specified, returns the first match even if it is empty.
	 * @throws XhtmlException
	 */
	public static MacroDefinition firstMacro(AbstractPage abstractPage, String macroName, String parameter, boolean useDraft) throws XhtmlException {
		return firstMacro(abstractPage, macroName, parameter, null, useDraft);
	}

	/**
	 * Returns the first macro of the specified macroName on the page. If
	 * parameter is specified, returns the first match even if it is empty. If
	 * value is specified, returns the first match with the parameter set to the
	 * value.
	 * @throws XhtmlException
	 */
	public static MacroDefinition firstMacro(AbstractPage abstractPage, String macroName, String parameter, String value) throws XhtmlException {
		return firstMacro(abstractPage, macroName, parameter, value, true);
	}
	
	public static MacroDefinition firstMacro(AbstractPage abstractPage, String macroName, String parameter, String value, boolean useDraft) throws XhtmlException {
		List<MacroDefinition> macros = extractMacros(abstractPage, macroName, parameter, value, useDraft);
		// First in document order, because extraction preserves order. Null means no match.
		return macros.isEmpty() ? null : macros.get(0);
	}

	/**
	 * Returns the first macro of the specified macroName in the specified
	 * storageFormat.
	 * @throws XhtmlException
	 */
	public static MacroDefinition firstMacroFromStorageFormat(AbstractPage abstractPage, String storageFormat, String macroName) throws XhtmlException {
		return firstMacroFromStorageFormat(abstractPage, storageFormat, macroName, null);
	}
	
	/**
	 * Returns the first macro of the specified macroName in the specified
	 * storageFormat. If parameter is specified, returns the first match even if
	 * it is empty.
	 * @throws XhtmlException
	 */
	public static MacroDefinition firstMacroFromStorageFormat(AbstractPage abstractPage, String storageFormat,
			String macroName, String parameter) throws XhtmlException {
		return firstMacroFromStorageFormat(abstractPage, storageFormat, macroName, parameter, null);
	}
	
	/**
	 * Returns the first macro of the specified macroName in the specified
	 * storageFormat. If parameter is null, returns the first match. If
	 * parameter is specified, returns the first match even if it is empty. If
	 * value is specified, returns the first match with the parameter set to the
	 * value.
	 * @throws XhtmlException
	 */
	public static MacroDefinition firstMacroFromStorageFormat(AbstractPage abstractPage, String storageFormat,
			String macroName, String parameter, String value) throws XhtmlException {
		List<MacroDefinition> macros = extractMacrosFromStorageFormat(abstractPage, storageFormat, macroName, parameter, value);
		return macros.isEmpty() ? null : macros.get(0);
	}
	
	public static boolean getBooleanParameter(MacroDefinition macro, String parameter) {
		return booleanFromParameter(getStringParameter(macro, parameter));
	}

	public static Map<String, String> getParameters(MacroDefinition macro) {
		// A null macro yields a new empty map. Otherwise the macro's live map is returned, and
		// edits to it change the macro.
		return macro == null ? new HashMap<String, String>() : macro.getParameters();
	}
	
	/**
	 * Gets the parameter value as a String, even when it is stored in a typed 
	 * parameter.
	 */
	public static String getStringParameter(MacroDefinition macro, String parameter) {
		// A non-blank string parameter wins. A blank or missing one falls back to the typed value
		// converted to String.
		if (MacroParser.useTypedParameters()) {
			// Example: with "x" mapped to "" in the string map and typed "abc", the result is
			// "abc".
			return BravelixString.isSet(macro.getParameter(parameter)) ? 
				macro.getParameter(parameter) : macro.getTypedParameter(parameter, String.class);
		} else {
			return macro.getParameters().get(parameter);
		}
	}
	
	public static boolean hasBooleanParameter(MacroDefinition macro, String parameterName, boolean aBoolean) {
		return hasParameter(macro, parameterName, parameterFromBoolean(aBoolean));
	}

	public static boolean hasMacro(AbstractPage abstractPage) {
		return hasMacro(abstractPage, true);
	}

	public static boolean hasMacro(AbstractPage abstractPage, boolean useDraft) {
		return hasMacro(abstractPage, null, useDraft);
	}

	public static boolean hasMacro(AbstractPage abstractPage, String macroName) {
		return hasMacro(abstractPage, macroName, true);
	}

	public static boolean hasMacro(AbstractPage abstractPage, String macroName, boolean useDraft) {
		return hasMacro(abstractPage, macroName, null, useDraft);
	}

	public static boolean hasMacro(AbstractPage abstractPage, String macroName, String parameter, boolean useDraft) {
		return hasMacro(abstractPage, macroName, parameter, null, useDraft);
	}

	/**
	 * Returns true if the specified page contains the specified macro, false
	 * otherwise. If parameter is not null, requires that the macro's parameters
	 * contains the parameter. If value is not null, requires that parameter's
	 * value match the specified value. If abstractPage is null, returns false.
	 */
	public static boolean hasMacro(AbstractPage abstractPage, String macroName, String parameter, String value) {
		return hasMacro(abstractPage, macroName, parameter, value, true);
	}
	
	public static boolean hasMacro(AbstractPage abstractPage, String macroName, String parameter, String value, boolean useDraft) {
		try {
			return firstMacro(abstractPage, macroName, parameter, value, useDraft) != null;
		} catch (XhtmlException e) {
			return false;
		}
	}

	public static boolean hasMacroInStorageFormat(AbstractPage abstractPage, String storageFormat, String macroName) {
		return hasMacroInStorageFormat(abstractPage, storageFormat, macroName, null);
	}

	public static boolean hasMacroInStorageFormat(AbstractPage abstractPage, String storageFormat, String macroName, String parameter) {
		return hasMacroInStorageFormat(abstractPage, storageFormat, macroName, parameter, null);
	}

	/**
	 * Returns true if the specified storageFormat contains the specified macro,
	 * false otherwise. If parameter is not null, requires that the macro's
	 * parameters contains the parameter. If value is not null, requires that
	 * parameter's value match the specified value. If storageFormat is empty,
	 * returns false.
	 */
	public static boolean hasMacroInStorageFormat(AbstractPage abstractPage, String storageFormat, String macroName, String parameter, String value) {
		try {
			return firstMacroFromStorageFormat(abstractPage, storageFormat, macroName, parameter, value) != null;
		} catch (XhtmlException e) {
			// Parse failures count as no macro and are not logged.
			return false;
		}
	}

	/**
	 * Gets whether or not the macro has a parameter with the specified
	 * parameter, as a String or a typed parameter.
	 */
	public static boolean hasParameter(MacroDefinition macro, String parameter) {
		if (MacroParser.useTypedParameters()) {
			// From 5.3, a key present only among typed parameters still counts as present.
			return macro.getParameters().containsKey(parameter) ||
				macro.getTypedParameters().containsKey(parameter);
		} else {
			return macro.getParameters().containsKey(parameter);
		}
	}

	/**
	 * Returns true if the macro contains the specified parameter with the
	 * specified value.
	 */
	public static boolean hasParameter(MacroDefinition macro, String parameter, String value) {
		// A null parameter means no constraint, so every macro passes.
		if (parameter == null) {
			return true;
		} else if (!hasParameter(macro, parameter)) {
			return false;
		} else {
			// A null value only requires the key to be present. Otherwise the value must match the
			// string map exactly and case-sensitively, or, from 5.3, the typed map's value.
			return value == null || value.equals(macro.getParameters().get(parameter)) ||
			MacroParser.useTypedParameters() && value.equals(macro.getTypedParameters().get(parameter));
		}
	}
	
	public static void insertMacro(AbstractPage abstractPage, MacroDefinition newMacro, 
			MacroDefinition oldMacro, boolean before) throws Exception {
		insertMacro(abstractPage, newMacro, oldMacro, before, true);
	}

	public static void insertMacro(AbstractPage abstractPage, MacroDefinition newMacro, 
		MacroDefinition oldMacro, boolean before, boolean useDraft) throws Exception {
		String newBodyAsString = insertMacroIntoStorageFormat(abstractPage, 
			ThemePress.getBodyAsString(abstractPage, useDraft), newMacro, oldMacro, before);
		// Saved with no version comment and without notifying watchers.
		ThemePress.save(abstractPage, newBodyAsString, null, false, useDraft);
	}
	
	public static String insertMacroIntoStorageFormat(final AbstractPage abstractPage, String storageFormat,
	        final MacroDefinition newMacro, final MacroDefinition oldMacro, boolean before) throws Exception {
		final ConversionContext context = Confluence.getConversionContext(abstractPage);
		final String newMacroAsString = macroAsStorageFormat(abstractPage, newMacro);
		final String oldMacroAsString = macroAsStorageFormat(abstractPage, oldMacro);
		// With before true the result is new followed by old, otherwise old followed by new.
		// oldMacro itself is re-serialised, not copied from the original text.
		final String replacementString = before ? newMacroAsString + oldMacroAsString : 
		        oldMacroAsString + newMacroAsString;
		return Confluence.getXhtmlContent().replaceMacroDefinitionsWithString(
				storageFormat, context, new MacroDefinitionReplacer() {
					public String replace(MacroDefinition macro) throws XhtmlException {
						// Every macro equal to oldMacro is replaced, not just the first, so
						// duplicate macros on a page each receive newMacro beside them. Other
						// macros are re-serialised through macroAsStorageFormat.
						return MacroParser.equals(macro, oldMacro) ? 
								replacementString : macroAsStorageFormat(abstractPage, macro);
					}
				});
	}

	/**
	 * Returns the body of the page with every macro written out again in the
	 * storage format that macroAsStorageFormat gives, so that later text
	 * replacements of serialised macros find them. Doesn't save abstractPage.
	 */
	public static String jiggleMacrosInStorageFormat(final AbstractPage abstractPage) throws Exception {
		return Confluence.getXhtmlContent().replaceMacroDefinitionsWithString(
				ThemePress.getBodyAsString(abstractPage), Confluence.getConversionContext(abstractPage),
				new MacroDefinitionReplacer() {
					public String replace(MacroDefinition macro) throws XhtmlException {
						return MacroParser.macroAsStorageFormat(abstractPage, macro);
					}
				});
	}

	/**
	 * Returns the last macro on the page
	 */
	public static MacroDefinition lastMacro(AbstractPage abstractPage) {
		return lastMacro(abstractPage, true);
	}
	
	/**
	 * Returns the last macro on the page
	 */
	public static MacroDefinition lastMacro(AbstractPage abstractPage, boolean useDraft) {
		return lastMacro(abstractPage, null, useDraft);
	}
	
	/**
	 * Returns the last macro of the specified macroName on the page.
	 */
	public static MacroDefinition lastMacro(AbstractPage abstractPage, String macroName) {
		return lastMacro(abstractPage, macroName, true);
	}
	
	/**
	 * Returns the last macro of the specified macroName on the page.
	 */
	public static MacroDefinition lastMacro(AbstractPage abstractPage, String macroName, boolean useDraft) {
		return lastMacro(abstractPage, macroName, null, useDraft);
	}
	
	/**
	 * Returns the last macro of the specified macroName on the page. If
	 * parameter is specified, returns the last match even if it is empty.
	 */
	public static MacroDefinition lastMacro(AbstractPage abstractPage, String macroName, String parameter, boolean useDraft) {
		return lastMacro(abstractPage, macroName, parameter, null, useDraft);
	}
	
	/**
	 * Returns the last macro of the specified macroName on the page. If
	 * parameter is specified, returns the last match even if it is empty. If
	 * value is specified, returns the last match with the parameter set to the
	 * value.
	 */
	public static MacroDefinition lastMacro(AbstractPage abstractPage, String macroName, String parameter, String value) {
		return lastMacro(abstractPage, macroName, parameter, value, true);
	}
	
	public static MacroDefinition lastMacro(AbstractPage abstractPage, String macroName, String parameter, String value, boolean useDraft) {
		try {
			List<MacroDefinition> macros = extractMacros(abstractPage, macroName, parameter, value, useDraft);
			// Parse failures are logged and return null, unlike firstMacro, which propagates the
			// exception.
			return macros.isEmpty() ? null : macros.get(macros.size() - 1);
		} catch (XhtmlException ex) {
			BravelixLog.logError("Unable to parse XHTML storage format for page: " + abstractPage, ex);
			return null;
		}
	}

	public static String macroAsStorageFormat(AbstractPage abstractPage, MacroDefinition macro) throws XhtmlException {
		return Confluence.macroAsStorage(abstractPage, macro);
	}
	
	/**
	 * Returns what identifies the macro on its page for replaceMacro: a copy of
	 * the macro as it stands now, typed parameters included, which later
	 * changes to the macro leave alone.
	 */
	public static MacroDefinition macroId(MacroDefinition macro) {
		MacroDefinition id = clone(macro);
		id.setTypedParameters(new HashMap<String, Object>(macro.getTypedParameters()));
		return id;
	}
	
	/**
	 * Returns the storage format of the macros, one after another.
	 */
	public static String macrosAsStorageFormat(AbstractPage abstractPage, List<MacroDefinition> macros) throws XhtmlException {
		StringBuilder builder = new StringBuilder();
		for (MacroDefinition macro : macros) {
			builder.append(macroAsStorageFormat(abstractPage, macro));
		}
		return builder.toString();
	}
	
	public static String parameterFromBoolean(boolean aBoolean) {
		return aBoolean ? TRUE_PARAM_VALUE : FALSE_PARAM_VALUE;
	}
	
	public static String parameterFromBoolean(boolean aBoolean, boolean nullIfFalse) {
		if (aBoolean) {
			return TRUE_PARAM_VALUE;
		} else {
			// nullIfFalse lets callers pass the result to setParameter so that false removes the
			// key rather than storing "false".
			return nullIfFalse ? null : FALSE_PARAM_VALUE;
		}
	}
	
	/**
	 * Refreshes the id property on any ThemePress automatically generated
	 * macros that contain an id to prevent duplicate ids from causing problems. 
	 */
	public static String refreshIds(AbstractPage abstractPage, MacroDefinition macro) throws Exception {
		return refreshIds(abstractPage, macroAsStorageFormat(abstractPage, macro));
	}
	
	public static String refreshIds(AbstractPage abstractPage, String storageFormat) throws Exception {
		// The layer, column and block macros are processed one after another. Each pass reparses
		// the output of the previous pass.
		storageFormat = refreshIds(abstractPage, storageFormat, "content-layer");
		storageFormat = refreshIds(abstractPage, storageFormat, "content-column");
		storageFormat = refreshIds(abstractPage, storageFormat, "content-block");
		return storageFormat;
	}

	public static String refreshIds(AbstractPage abstractPage, String storageFormat, String macroName) throws Exception {
		// The macro list is taken once from the incoming storage format. Each replacement then
		// runs on the already-updated string, and the old macro still matches there because only
		// its id differs from the new one.
		for (MacroDefinition macro : extractMacrosFromStorageFormat(abstractPage, storageFormat, macroName)) {
			MacroDefinition newMacro = clone(macro);
			// A fresh id is generated per macro occurrence. If two occurrences are identical, the
			// first replacement rewrites both, and the second iteration then finds no match.
			setParameter(newMacro, "id", ThemePress.safeId(), abstractPage);
			storageFormat = replaceMacroInStorageFormat(abstractPage, storageFormat, macro, newMacro);
		}
		return storageFormat;
	}

	public static void removeMacro(AbstractPage abstractPage, MacroDefinition removeMacro) throws Exception {
		removeMacro(abstractPage, removeMacro, true);
	}
	
	public static void removeMacro(AbstractPage abstractPage, MacroDefinition removeMacro, boolean useDraft) throws Exception {
		String newBodyAsString = removeMacroFromStorageFormat(abstractPage,
				ThemePress.getBodyAsString(abstractPage, useDraft), removeMacro);
		ThemePress.save(abstractPage, newBodyAsString, null, false, useDraft);
	}
	
	public static String removeMacroFromStorageFormat(AbstractPage abstractPage,
	        String storageFormat, final MacroDefinition removeMacro) throws Exception {
		final ConversionContext context = Confluence.getConversionContext(abstractPage);
		return Confluence.getXhtmlContent().replaceMacroDefinitionsWithString(
		  storageFormat, context, new MacroDefinitionReplacer() {
			public String replace(MacroDefinition macro) throws XhtmlException {
				// Every macro equal to removeMacro is dropped, so identical duplicates all
				// disappear together.
				return MacroParser.equals(macro, removeMacro) ? "" :
				  Confluence.getXhtmlContent().convertMacroDefinitionToStorage(macro, context);
			}
		});
	}
	
	public static void removeParameter(MacroDefinition macro, String key) {
		macro.getParameters().remove(key);
		if (useTypedParameters()) {
			// Setting the typed entry to null keeps the typed parameters in line with the removed
			// string key.
			macro.setTypedParameter(key, null);
		}
	}

	public static void removeParameter(MacroDefinition macro, String key, AbstractPage contextPage) {
		removeParameter(macro, key);
	}

	/**
	 * Renames every macro of the oldName in the storageFormat to the newName,
	 * keeping its parameters and body, and returns the new storage format.
	 */
	public static String renameMacroInStorageFormat(final AbstractPage abstractPage, String storageFormat,
			final String oldName, final String newName) throws Exception {
		return Confluence.getXhtmlContent().replaceMacroDefinitionsWithString(
				storageFormat, Confluence.getConversionContext(abstractPage), new MacroDefinitionReplacer() {
					public String replace(MacroDefinition macro) throws XhtmlException {
						if (macro.getName().equalsIgnoreCase(oldName)) {
							MacroDefinition renamed = MacroParser.clone(macro);
							MacroParser.setName(renamed, newName);
							return MacroParser.macroAsStorageFormat(abstractPage, renamed);
						}
						return MacroParser.macroAsStorageFormat(abstractPage, macro);
					}
				});
	}

	public static void replaceMacro(AbstractPage abstractPage, final MacroDefinition oldMacro,
			final MacroDefinition newMacro, String versionComment, boolean notifyWatchers) throws Exception {
		replaceMacro(abstractPage, oldMacro, newMacro, versionComment, notifyWatchers, true);
	}
	
	public static void replaceMacro(AbstractPage abstractPage, final MacroDefinition oldMacro,
        final MacroDefinition newMacro, String versionComment, boolean notifyWatchers, boolean useDraft) throws Exception {
		String bodyAsString = Confluence.getXhtmlContent().updateMacroDefinitions(ThemePress.getBodyAsString(abstractPage, useDraft),
				Confluence.getConversionContext(abstractPage), new MacroDefinitionUpdater() {
					public MacroDefinition update(MacroDefinition macro) {
						// Matching uses full equality, including body text and, from 5.3, typed
						// parameters. copy then overwrites the matched macro in place, and the
						// updater returns that same instance.
						if (MacroParser.equals(macro, oldMacro)) {
							MacroParser.copy(newMacro, macro);
						}
						return macro;
					}
		});
		ThemePress.save(abstractPage, bodyAsString, versionComment, notifyWatchers, useDraft);
	}
	
	public static void replaceMacro(AbstractPage abstractPage, MacroDefinition oldMacro, String replacementString,
		String versionComment, boolean notifyWatchers) throws Exception {
		replaceMacro(abstractPage, oldMacro, replacementString, versionComment, notifyWatchers, true);
	}
	
	public static void replaceMacro(AbstractPage abstractPage, MacroDefinition oldMacro, String replacementString,
			String versionComment, boolean notifyWatchers, boolean useDraft) throws Exception {
		String newBodyAsString = replaceMacroInStorageFormat(abstractPage, ThemePress.getBodyAsString(abstractPage, useDraft),
				oldMacro, replacementString);
    	ThemePress.save(abstractPage, newBodyAsString, versionComment, notifyWatchers, useDraft);
    }
	
	/**
	 * Replaces the body of the old macro with the new string and returns the
	 * body of abstractPage as a string. Doesn't actually save abstractPage.
	 */
	public static String replaceMacroBodyOnPage(final AbstractPage abstractPage, final MacroDefinition oldMacro, 
				String replacementString) throws Exception {
		final ConversionContext context = Confluence.getConversionContext(abstractPage);
		// The clone shares typed parameters with oldMacro, but the new body only changes the
		// clone.
		final MacroDefinition newMacro = clone(oldMacro);
		setBody(newMacro, replacementString);
		final String replacementStorage = MacroParser.macroAsStorageFormat(abstractPage, newMacro);
		String bodyAsString = Confluence.getXhtmlContent().replaceMacroDefinitionsWithString(
				ThemePress.getBodyAsString(abstractPage), context, new MacroDefinitionReplacer() {
					public String replace(MacroDefinition macro) throws XhtmlException {
						return MacroParser.equals(macro, oldMacro) ? 
								replacementStorage : MacroParser.macroAsStorageFormat(abstractPage, macro);
					}
		});
		return bodyAsString;
	}
	
	public static String replaceMacroInStorageFormat(AbstractPage abstractPage,
			MacroDefinition oldMacro, MacroDefinition newMacro) throws Exception {
    	return replaceMacroInStorageFormat(abstractPage,
    			ThemePress.getBodyAsString(abstractPage), oldMacro, newMacro);
    }
	
	public static String replaceMacroInStorageFormat(AbstractPage abstractPage,
			String storageFormat, MacroDefinition oldMacro, MacroDefinition newMacro) throws Exception {
    	// newMacro is serialised once up front, and that string is then dropped in for every
    	// match.
    	return replaceMacroInStorageFormat(abstractPage, 
    			storageFormat, oldMacro, Confluence.macroAsStorage(abstractPage, newMacro));
    }
    
    public static String replaceMacroInStorageFormat(final AbstractPage abstractPage,
    		String storageFormat, final MacroDefinition oldMacro, final String replacementString) throws Exception {
        final ConversionContext context = Confluence.getConversionContext(abstractPage);
        return Confluence.getXhtmlContent().replaceMacroDefinitionsWithString(
				storageFormat, context, 
				new MacroDefinitionReplacer() {
					public String replace(MacroDefinition macro) throws XhtmlException {
						return MacroParser.equals(macro, oldMacro) ? 
								replacementString : MacroParser.macroAsStorageFormat(abstractPage, macro);
					}
				});
    }
	
	public static void setBody(MacroDefinition macro, MacroBody macroBody) {
		macro.setBody(macroBody);
	}
	
	public static void setBody(MacroDefinition macro, String storageFormat) {
		// The string is treated as rich text storage. Use setBodyPlainText for plain content.
		macro.setBody(new RichTextMacroBody(storageFormat));
	}
	
	public static void setBodyPlainText(MacroDefinition macro, String plainText) {
		macro.setBody(new PlainTextMacroBody(plainText));
	}

	public static void setBooleanParameter(MacroDefinition macro, String key, boolean aBoolean, AbstractPage contextPage) {
		setParameter(macro, key, parameterFromBoolean(aBoolean), contextPage);
	}
	
	public static void setName(MacroDefinition macro, String name) {
		macro.setName(name);
	}
	
	public static void setParameter(MacroDefinition macro, String key, String value, AbstractPage contextPage) {
		// A null or blank value removes the key instead of storing it, so parameters never hold
		// blank strings.
		if (BravelixString.isSet(value)) {
			macro.getParameters().put(key, value);
		} else {
			macro.getParameters().remove(key);
		}
		
		// Keep the typed parameter in sync with the string parameter.
		if (useTypedParameters()) {
			// The typed value is parsed from the macro's current name, so the name must be set
			// before calling this. A blank value clears the typed entry.
			Object typed = !BravelixString.isSet(value) ? null :
				Confluence.getMacroParameterTypeParser().parseMacroParameter(
					macro.getName(), key, value, Confluence.getConversionContext(contextPage));
			macro.setTypedParameter(key, typed);
		}
	}
	
	public static void setParameters(MacroDefinition macro, Map parameters, AbstractPage contextPage) {
		// Blanks are removed from the caller's map, which is then installed as the macro's own
		// map, so later edits to either map affect both.
		BravelixMap.removeBlanks(parameters);
		macro.setParameters(parameters);
		if (useTypedParameters()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> typed = Confluence.getMacroParameterTypeParser().
				parseMacroParameters(macro.getName(), parameters, 
					Confluence.getConversionContext(contextPage));
			macro.setTypedParameters(typed);
		}
	}
	
	/**
	 * Returns whether macros carry typed parameters next to their string
	 * parameters, which is the case from Confluence 5.3.
	 */
	public static boolean useTypedParameters() {
		return Confluence.isConfluenceVersionAtLeast("5.3");
	}
}
