/*
 * Lets a Confluence administrator add or remove a group in the theme tab access list, by POST
 * only. validate adds an action error for anyone who is not an administrator. Each handler turns
 * any exception from ThemeDesignerAccess into an action error and returns ERROR. add also sets the
 * group as the result, while remove sets none.
 */
package com.bravelix.themepress.actions;

import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.designer.ThemeDesignerAccess;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ThemeTabAccessGroupAction extends ThemePressActionSupport {

	protected String group;

	@PermittedMethods( { HttpMethod.POST })
	public String add() throws Exception {
		try {
			ThemeDesignerAccess.addThemeTabAccessGroup(getGroup());
			setResult(getGroup());
			return SUCCESS;
		} catch (Exception ex) {
			addActionError(ex.getMessage());
			return ERROR;
		}
	}

	@PermittedMethods( { HttpMethod.POST })
	public String remove() throws Exception {
		try {
			ThemeDesignerAccess.removeThemeTabAccessGroup(getGroup());
			return SUCCESS;
		} catch (Exception ex) {
			addActionError(ex.getMessage());
			return ERROR;
		}
	}

	public String getGroup() {
		return group;
	}

	@StrutsParameter
	public void setGroup(String g) {
		group = g;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}

}
