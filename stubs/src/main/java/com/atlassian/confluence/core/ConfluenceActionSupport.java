/*
 * Stand-in for the Confluence host: the base of the plug-in's web actions, over Struts' ActionSupport.
 * Texts come from the host's message bundles (the "i18NBean"); the current user is the request's.
 */
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;

import org.apache.struts2.ActionSupport;

public class ConfluenceActionSupport extends ActionSupport {

	/** Whether the current user may run the action at all; the host asks before anything else runs. */
	public boolean isPermitted() {
		// Always true in this stub, unlike the host, which first checks that the user may use the
		// site at all.
		return true;
	}

	/** The action's form as first shown. */
	public String doDefault() throws Exception {
		return INPUT;
	}

	public ConfluenceUser getAuthenticatedUser() {
		return AuthenticatedUserThreadLocal.get();
	}

	@Override
	public String getText(String key) {
		I18NBean i18n = (I18NBean) ContainerManager.getComponent("i18NBean");
		return i18n == null ? key : i18n.getText(key);
	}

	public String getText(String key, Object[] args) {
		I18NBean i18n = (I18NBean) ContainerManager.getComponent("i18NBean");
		return i18n == null ? key : i18n.getText(key, args);
	}

	@Override
	public String getText(String key, String[] args) {
		return getText(key, (Object[]) args);
	}

	/** The message of the key, with the arguments put in. */
	public void addActionError(String key, Object[] args) {
		addActionError(getText(key, args));
	}

	public void addActionError(String key, String arg) {
		addActionError(key, new Object[] { arg });
	}

	/** The message of the key, with the exception's message as its argument. */
	public void addActionError(String key, Exception ex) {
		addActionError(key, new Object[] { ex.getMessage() });
	}
}
