/*
 * Stand-in for the Confluence host: the action by which the current user stops watching the space
 * that the key parameter names. Only a signed-in user who may view the space may run it.
 */
package com.atlassian.confluence.mail.notification.actions;

import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.spring.container.ContainerManager;

public class RemoveSpaceNotificationAction extends AbstractSpaceAction {

	@Override
	public boolean isPermitted() {
		return getAuthenticatedUser() != null && super.isPermitted();
	}

	@Override
	public String execute() throws Exception {
		if (getSpace() == null) {
			addActionError("No space " + getSpaceKey());
			return ERROR;
		}
		((NotificationManager) ContainerManager.getComponent("notificationManager"))
				.removeSpaceNotification(getAuthenticatedUser(), getSpace(), null);
		return SUCCESS;
	}
}
