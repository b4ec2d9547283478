/* Stand-in for the Confluence host: the site's global settings. */
package com.atlassian.confluence.setup.settings;

import com.atlassian.confluence.core.TimeZone;

public class Settings {

	protected String baseUrl = "http://localhost:8090";
	protected String siteTitle = "Confluence";
	protected String siteHomePage;
	protected String defaultTimezoneId = java.util.TimeZone.getDefault().getID();

	/** The site's address without a trailing slash. */
	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl != null && baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
	}

	public String getSiteTitle() {
		return siteTitle;
	}

	/** The key of the space whose home page is the site's home page; null for none. */
	public String getSiteHomePage() {
		return siteHomePage;
	}

	public void setSiteHomePage(String spaceKey) {
		this.siteHomePage = spaceKey;
	}

	public TimeZone getTimeZone() {
		return TimeZone.getInstance(defaultTimezoneId);
	}
}
