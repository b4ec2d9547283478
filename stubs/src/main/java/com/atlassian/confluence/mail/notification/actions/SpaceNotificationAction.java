/*
 * Stand-in for the Confluence host: the base of the actions by which the current user starts or stops
 * watching the space that the key parameter names. Only a signed-in user who may view the space may run them.
 */
package com.atlassian.confluence.mail.notification.actions;

import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.spring.container.ContainerManager;

public abstract class SpaceNotificationAction extends AbstractSpaceAction {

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
		change((NotificationManager) ContainerManager.getComponent("notificationManager"));
		return SUCCESS;
	}

	protected abstract void change(NotificationManager notifications);
}
