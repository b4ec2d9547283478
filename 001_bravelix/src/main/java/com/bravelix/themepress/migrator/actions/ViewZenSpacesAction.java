/*
 * Admin page action that lists the spaces Migrator reports, pairing each one with the brand that
 * ZenThemeSettings gives it. validate records an action error for any user who is not a Confluence
 * administrator.
 */
package com.bravelix.themepress.migrator.actions;

import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.themepress.migrator.Migrator;
import com.zenfoundation.theme.settings.ZenThemeSettings;

public class ViewZenSpacesAction extends	BravelixActionSupport
{
	public String execute() throws Exception
	{
		 return SUCCESS;
	}


	// Wraps each Zen space together with its brand
	public BravelixList<ZenSpace> getZenSpaces()
	{
		// A new list is built on each call, so every template access queries Migrator and the
		// brand settings again.
		BravelixList<ZenSpace> zenSpaces = new BravelixList<ZenSpace>();

		for (Space space : Migrator.getZenSpaces())
		{
			zenSpaces.add(new ZenSpace(space));
		}

		return zenSpaces;
	}

	// ================================================================
	public void validate()
	{
		super.validate();
		if (!Confluence.isConfluenceAdministrator())
		{
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}

	// ================================================================
	public class ZenSpace
	{
		public Space space;
		public String brand;

		public ZenSpace(Space space)
		{
			this.space = space;
			// The brand is read once, at construction, so getBrand gives the value from the time
			// getZenSpaces ran.
			this.brand = ZenThemeSettings.getBrand(space);
		}

		public Space getSpace()	{ return space; }
		public String getBrand(){ return brand; }
	}
}
