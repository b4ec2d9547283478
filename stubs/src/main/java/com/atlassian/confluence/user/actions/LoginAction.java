/*
 * Stand-in for the Confluence host: the login form's action. Right credentials (os_username,
 * os_password) make the user the session's user, whom the host's later requests run as; the
 * user goes on to os_destination ("/" when none is given).
 */
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.spring.container.ContainerManager;

public class LoginAction extends ConfluenceActionSupport {

	/** The session attribute that holds the name of the user logged in. */
	public static final String SESSION_USER = "host.login.user";

	protected String os_username;
	protected String os_password;
	protected String os_destination;

	@Override
	public String execute() throws Exception {
		UserAccessor users = (UserAccessor) ContainerManager.getComponent("userAccessor");
		if (os_username == null || os_password == null || !users.authenticate(os_username, os_password)) {
			addActionError("The user name or password is wrong.");
			return INPUT;
		}
		AuthenticatedUserThreadLocal.set(users.getUserByName(os_username));
		ServletContextThreadLocal.getRequest().getSession().setAttribute(SESSION_USER, os_username);
		return SUCCESS;
	}

	public String getOs_username() {
		return os_username;
	}

	public void setOs_username(String os_username) {
		this.os_username = os_username;
	}

	public void setOs_password(String os_password) {
		this.os_password = os_password;
	}

	public String getOs_destination() {
		return os_destination == null || os_destination.isBlank() ? "/" : os_destination;
	}

	public void setOs_destination(String os_destination) {
		this.os_destination = os_destination;
	}
}
