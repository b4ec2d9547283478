/*
 * Renders a label toggle control inline. The label parameter is required. The control shows only
 * to viewers who pass two checks: one on the users list and page editing, and one on whether the
 * current user is among the users.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.user.User;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.List;
import java.util.Map;

public class ToggleLabelMacro extends BravelixNoBodyMacro {
	public static final String LABEL_PARAM_KEY = "label";
	public static final String TEMPLATE_NAME = "zen/templates/toggle-label.vm";

	@SuppressWarnings("unchecked")
	@Override
	public synchronized String execute(Map parameters, String body,
			ConversionContext context) throws MacroExecutionException {
		super.execute(parameters, body, context);

		if (!hasStringValue(LABEL_PARAM_KEY)) {
			throw new MacroExecutionException("Label parameter is missing.");
		}

		List<User> users = usersValue();

		// When no users are listed, only someone who can edit the page gets past this check.
		if (users.isEmpty() && !Confluence.canEdit(getPage())) {
			return "";
		}

		// This check always runs after the first one, so even a page editor with an empty users
		// list must also pass isCurrentUserInUsers.
		if (!isCurrentUserInUsers()) {
			return "";
		}

		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public boolean isInline() {
		return true;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.INLINE;
	}
}
