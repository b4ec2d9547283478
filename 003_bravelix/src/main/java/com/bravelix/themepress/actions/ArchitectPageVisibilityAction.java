/*
 * Both action methods pass the category parameter and the current page to ArchitectPageVisibility.
 * On success they report the category back as the result; any thrown exception becomes an action
 * error and the ERROR result.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.designer.ArchitectPageVisibility;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

/**
 * Adds or removes Architect tab access groups for a page.
 */
public class ArchitectPageVisibilityAction extends ThemePressActionSupport
{
	protected String category;

	public String add() throws Exception
	{
		try
		{
			ArchitectPageVisibility.addArchitectTabAccessGroup(getCategory(),
					getPage());
			setResult(getCategory());
			return SUCCESS;
		}
		catch (Exception ex)
		{
			addActionError(ex.getMessage());
			return ERROR;
		}
	}

	public String remove() throws Exception
	{
		try
		{
			ArchitectPageVisibility.removeArchitectTabAccessGroup(
					getCategory(), getPage());
			setResult(getCategory());
			return SUCCESS;
		}
		catch (Exception ex)
		{
			addActionError(ex.getMessage());
			return ERROR;
		}
	}

	public String getCategory()
	{
		return category;
	}

	@StrutsParameter
	public void setCategory(String category)
	{
		this.category = category;
	}

	@Override
	public void validate()
	{
		super.validate();
		// Confluence administrators pass without edit rights; anyone else must be able to edit the
		// page.
		if (!Confluence.isConfluenceAdministrator()
				&& !Confluence.canEdit(getPage()))
		{
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}

}
