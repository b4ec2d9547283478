/* Stand-in for the Confluence host: the action by which the current user stops watching the space that the key parameter names. */
package com.atlassian.confluence.mail.notification.actions;

import com.atlassian.confluence.mail.notification.NotificationManager;

public class RemoveSpaceNotificationAction extends SpaceNotificationAction {

	@Override
	protected void change(NotificationManager notifications) {
		notifications.removeSpaceNotification(getAuthenticatedUser(), getSpace(), null);
	}
}
