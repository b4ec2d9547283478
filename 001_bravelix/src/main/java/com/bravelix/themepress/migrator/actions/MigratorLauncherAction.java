/*
 * Struts action behind the migrator launch page. Its getters feed the page template with
 * non-built-in brands, known macros, site-wide page counts and the punch list page. It also has
 * two JSON endpoints, count and findAllMacros, that ask ZenMacros for usage data. Both endpoints
 * share Migrator's in-progress flag: they refuse while it is set, set it for their own run, and
 * clear it in a finally block. The macroKey request parameter chooses which macro count reports
 * on.
 */
package com.bravelix.themepress.migrator.actions;

import com.atlassian.confluence.pages.Page;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.util.BravelixMap;
import com.bravelix.themepress.migrator.BrandMigrator;
import com.bravelix.themepress.migrator.Migrator;
import com.bravelix.themepress.migrator.ZenMacros;
import com.bravelix.themepress.settings.ThemePlugin;
import com.opensymphony.util.TextUtils;
import com.zenfoundation.theme.settings.BrandProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class MigratorLauncherAction extends BravelixActionSupport
{
	protected String macroKey;

	// ================================================================
	/**
	 * Counts the pages using the current macro and lists them as HTML.
	 * @return the JSON result
	 * @throws IOException
	 */
	public String count() throws IOException
	{
		// Returns the error without changing the flag, so a running migration keeps its claim.
		if (Migrator.isInProgress()) return setJSONError("Migration in progress");
		Migrator.setInProgress(true);
		try
		{
			JSONObject json = new JSONObject();
			// Count, page list and echoed key all come from the same macroKey; the key is null
			// when the request did not send it.
			json.put("count", ZenMacros.countPagesUsingMacro(getMacroKey()));
			json.put("pages", getPagesWithMacroHTML(getMacroKey()));
			json.put("macro", getMacroKey());
			json.put("success", true);

			return setJSONSuccess(json);
		}
		finally
		{
			// Runs even when ZenMacros throws, so a failed count does not leave every later
			// request refused.
			Migrator.setInProgress(false);
		}
	}

	/**
	 * This is the entry point for the action.
	 * @return the name of the template file to render
	 */
	public String execute() throws Exception
	{  
       	return INPUT;
    }

	// ================================================================
	public String findAllMacros() throws IOException
	{
		if (Migrator.isInProgress()) return setJSONError("Migration in progress");
		Migrator.setInProgress(true);
		try
		{
			BravelixMap<String, Integer> results = ZenMacros.countAllPagesUsingMacros();
			JSONObject resultsJSON = new JSONObject();
			// Keys go into the JSON object in the order sortedKeys returns them, each paired with
			// its page count.
			for (String macroName : (List<String>) results.sortedKeys())
			{
				resultsJSON.put(macroName, results.get(macroName));
			}
			JSONObject json = new JSONObject();
			json.put("counts", resultsJSON);
			json.put("success", true);

			return setJSONSuccess(json);
		}
		finally
		{
			Migrator.setInProgress(false);
		}
	}
	
	
	public List<String> getAllZenBrands()
	{
		List<String>allBrands = new ArrayList<String>();
		for (String brandName : BrandProperties.getAvailableBrands())
		{
			// Built-in brands are left out, so the page only offers brands that still need
			// migrating.
			if (BrandMigrator.isBuiltInBrand(brandName)) continue;
			allBrands.add(brandName);
		}

		return allBrands;
	}

	public List<String> getAllZenMacros()
	{
		return ZenMacros.ALL_ZEN_MACROS;
	}

	// ================================================================
	public String getCustomUrl(String oldMacroKey)
	{
		return ZenMacros.customUrl(oldMacroKey);
	}

	public String getMacroKey()
	{
		return macroKey;
	}

	public String getNewMacroKey(String oldMacroKey)
	{
		return ZenMacros.getNewMacroKey(oldMacroKey);
	}

	public String getPagesWithMacroHTML(String macroName) throws IOException
	{
		return ZenMacros.getPagesWithMacroHTML(macroName);
	}
	
	/**
	 * The "punch list" page
	 * @return
	 */
	public Page getPunchListPage()
	{
		return Migrator.getPunchListPage();
	}

	public int getRestrictedPagesCount()
	{
		return Migrator.getSiteWideRestrictedPageCount();
	}

	public int getTotalPagesCount()
	{
		return Migrator.getSiteWidePageCount();
	}

	public boolean isAlreadyMigrated(String brandName)
	{
		// True only for a non-empty name that also has a theme plugin installed under it.
		return TextUtils.stringSet(brandName) && ThemePlugin.isInstalled(brandName);
	}

	/**
	 * Lets Struts fill macroKey from the request parameter of the same name.
	 */
	@StrutsParameter
	public void setMacroKey(String macroKey)
	{
		this.macroKey = macroKey;
	}

	public void validate()
	{
		super.validate();
	}

	public boolean willMigrate(String oldMacroKey)
	{
		// The inverse of ZenMacros.manualMigration: macros that need manual work report false.
		return !ZenMacros.manualMigration(oldMacroKey);
	}
}
