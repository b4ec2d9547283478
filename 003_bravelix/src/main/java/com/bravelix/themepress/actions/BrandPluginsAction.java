/*
 * Struts action through which a Confluence administrator manages brand theme plug-ins: copying,
 * removing, uploading, installing the built-in set and choosing the default. Request parameters
 * reach the brandName, newBrandName and force fields through the annotated setters before an
 * action method reads them. Each action method hands the work to static ThemePlugin and
 * BravelixThemeSettings calls, and each path that returns SUCCESS first clears the settings
 * caches. Uploads read files from the servlet request stored by withServletRequest.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.ThemePlugin;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.action.ServletRequestAware;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;

@SuppressWarnings("unchecked")
public class BrandPluginsAction extends ConfluenceActionSupport implements
		ServletRequestAware {
	
	protected HttpServletRequest servletRequest;
	protected String brandName;
	protected String newBrandName;
	protected boolean force;
	
	/**
	 * Any exception from ThemePlugin.copy becomes an action error carrying its message, and the
	 * caches are reset only when the copy succeeds.
	 */
	public String copy() throws Exception {
		String brandName = getBrandName();
		String newBrandName = getNewBrandName();
		try {
			ThemePlugin.copy(brandName, newBrandName, isForce());
		} catch (Exception ex) {
			addActionError(ex.getMessage());
			return ERROR;
		}
		BravelixThemeSettings.resetCaches();
		return SUCCESS;
	}
	
	public String getBrandName() {
		return brandName;
	}
	
	public List<String> getBrands() {
		return ThemePlugin.getAvailableThemes();
	}

	public MultiPartRequestWrapper getMultiPartRequest() {
		// This works only for multipart form posts, because any other request type makes this cast
		// throw ClassCastException.
		return (MultiPartRequestWrapper) getServletRequest();
	}
	
	public String getNewBrandName() {
		return newBrandName;
	}
	
	public HttpServletRequest getServletRequest() {
		return servletRequest;
	}
	
	public String installBuiltinBrands() throws Exception {
		ThemePlugin.installBuiltInPlugins(false);
		BravelixThemeSettings.resetCaches();
		return SUCCESS;
	}
	
	public boolean isDefaultBrand(String brandName) {
		return BravelixThemeSettings.isConfiguredDefaultTheme(brandName);
	}
	
	public boolean isForce() {
		return force;
	}
	
	public String remove() throws Exception {
		// The brand is not deleted while any space still uses it, so this check has to run before
		// removePlugin.
		if (!ThemePlugin.spacesUsingTheme(getBrandName()).isEmpty()) {
			addActionError(getBrandName() + " can't be deleted because one or more spaces are using it.");
			return ERROR;
		}
		
		ThemePlugin.removePlugin(getBrandName());
		BravelixThemeSettings.resetCaches();
		return SUCCESS;
	}
	
	@StrutsParameter
	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}
	
	public String setDefault() throws Exception {
		// The default name is stored first, so that resetThemes and resetCaches reload the themes
		// against the new default.
		BravelixThemeSettings.setDefaultThemeName(getBrandName());
		ThemePlugin.resetThemes();
		BravelixThemeSettings.resetCaches();
		return SUCCESS;
	}
	
	@StrutsParameter
	public void setForce(boolean force) {
		this.force = force;
	}
	
	@StrutsParameter
	public void setNewBrandName(String newBrandName) {
		this.newBrandName = newBrandName;
	}
	
	public void withServletRequest(HttpServletRequest servletRequest) {
		this.servletRequest = servletRequest;
	}
	
	public List<Space> spacesUsingBrand(String brandName) {
		return ThemePlugin.spacesUsingTheme(brandName);
	}
	
	public String upload() {
		Iterator iter = Collections.list(
				getMultiPartRequest().getFileParameterNames()).iterator();
		while (iter.hasNext()) {
			String fileParameterName = (String) iter.next();
			// A null part stays in the array as null, so index i still lines up with the names
			// that getFileNames returns for the same parameter.
			File[] files = Arrays.stream(getMultiPartRequest().getFiles(fileParameterName)).map(f -> f == null ? null : (File) f.getContent()).toArray(File[]::new);
			for (int i = 0; i < files.length; i++) {
				if (files[i] == null) {
					continue;
				}
				File file = files[i];
				String fileName = getMultiPartRequest().getFileNames(
						fileParameterName)[i];
				BravelixLog.log("Uploading: " + file.getAbsolutePath());

				// The first name without .zip ends the whole upload with ERROR. Files handled
				// before it have already been uploaded, and the theme and cache resets below are
				// skipped.
				if (!fileName.endsWith(".zip")) {
					addActionError(
							"Brand plug-ins must be .zip files.", fileName);
					return ERROR;
				}
				
				try {
					ThemePlugin.uploadThemePlugin(file, fileName);
				} catch (Exception ex) {
					addActionError(ex.getMessage());
					return ERROR;
				}
			}
		}
		// This is reached only when every file was accepted, and also when the request carried no
		// files at all.
		ThemePlugin.resetThemes();
		BravelixThemeSettings.resetCaches();
		return SUCCESS;
	}
	
	@Override
	/**
	 * Verify that the user has admin permissions.
	 */
	public void validate() {
		// The parent validation runs first, and then the administrator check adds its localized
		// error.
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("config.insufficient.permissions"));
		}
	}

}
