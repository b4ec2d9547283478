/*
 * Renders an invite-user template, after first checking that any group named in group-name exists.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class InviteUserMacro extends BravelixNoBodyMacro {

	public static final String GROUP_NAME_PARAM = "group-name";
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/invite-user.vm";

	public InviteUserMacro() {
		super();
	}

	@Override
	public synchronized String execute(@SuppressWarnings("rawtypes") Map parameters,
			String bodyText, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, bodyText, conversionContext);
		// The group check runs only when group-name is set. With no group, the template renders
		// directly, while an unknown group stops the macro with an error that names it.
		if (hasStringValue(GROUP_NAME_PARAM)
				&& Confluence.getGroup(stringValue(GROUP_NAME_PARAM)) == null) {
			throw new MacroExecutionException("Group name "
					+ stringValue(GROUP_NAME_PARAM)
					+ " not found.");
		}
		return renderTemplate(TEMPLATE_NAME);
	}
}
