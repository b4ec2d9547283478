/*
 * Base for actions that accept an Architect page title as a request parameter and expose it to
 * subclasses and views through its getter.
 */
package com.bravelix.themepress.actions;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public abstract class ArchitectAwarePageAction extends ThemePressActionSupport
{
	protected String architectPageTitle;

	public String getArchitectPageTitle()
	{
		return architectPageTitle;
	}

	@StrutsParameter
	public void setArchitectPageTitle(String architectPageTitle)
	{
		this.architectPageTitle = architectPageTitle;
	}

}
