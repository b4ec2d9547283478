/*
 * Renders a watch-space control for the current space. It passes the space key to the template and
 * tells it whether the current user already watches the space. The notification manager is looked
 * up from the container each time it is needed.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.spring.container.ContainerManager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixBaseMacro;

import java.util.Map;

public class WatchSpaceMacro extends BravelixBaseMacro {
	public static final String TEMPLATE_NAME = "zen/templates/watch-space.vm";

	@SuppressWarnings("unchecked")
	@Override
	public synchronized String execute(Map parameters, String body,
			ConversionContext context) throws MacroExecutionException {
		super.execute(parameters, body, context);

		// Passing null for the page asks about the space as a whole rather than about any single
		// page.
		boolean isWatching = getNotificationManager()
				.isUserWatchingPageOrSpace(Confluence.getUser(), getSpace(),
						null);
		velocityContextAdd("spaceKey", getSpace().getKey());
		// The flag is added only when it is true, so the template must treat its absence as "not
		// watching".
		if (isWatching) {
			velocityContextAdd("userIsWatchingSpace", "true");
		}
		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.INLINE;
	}

	/**
	 * Fetched by bean name from the container on every call instead of being held in a field.
	 */
	public NotificationManager getNotificationManager() {
		return (NotificationManager) ContainerManager
				.getComponent("notificationManager");
	}
}
