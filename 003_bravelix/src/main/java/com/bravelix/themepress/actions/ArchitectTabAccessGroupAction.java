/*
 * Adds or removes a group on the Architect-tab access list of the current space, with the group
 * taken from a request parameter. Each method turns any exception into an action error and returns
 * ERROR. On success, add echoes the group back through setResult.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.designer.ThemeDesignerAccess;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ArchitectTabAccessGroupAction extends ThemePressActionSupport {
	protected String group;

	public String add() throws Exception {
		try {
			ThemeDesignerAccess.addArchitectTabAccessGroup(getGroup(), getSpaceKey());
			setResult(getGroup());
		} catch (Exception ex) {
			addActionError(ex.getMessage());
			return ERROR;
		}
		return SUCCESS;
	}

	public String remove() throws Exception {
		try {
			ThemeDesignerAccess.removeArchitectTabAccessGroup(getGroup(), getSpaceKey());
		} catch (Exception ex) {
			addActionError(ex.getMessage());
			return ERROR;
		}
		return SUCCESS;
	}

	public String getGroup() {
		return group;
	}

	@StrutsParameter
	public void setGroup(String group) {
		this.group = group;
	}

	@Override
	public void validate() {
		super.validate();
		// Either site-administrator rights or space-administration rights on this space are
		// enough; the error is added only when both checks fail.
		if (!Confluence.isConfluenceAdministrator()
			&& !Confluence.canAdministerSpace(getSpaceKey())) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}
}
