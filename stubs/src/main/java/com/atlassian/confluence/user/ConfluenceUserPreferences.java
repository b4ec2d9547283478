/* Stand-in for the Confluence host: a user's preferences, kept in the user's property set. */
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.TimeZone;
import com.opensymphony.module.propertyset.PropertySet;

public class ConfluenceUserPreferences {

	public static final String TIME_ZONE_KEY = "confluence.user.time.zone";

	private final PropertySet properties;

	/** With no property set (an anonymous user) every preference has its default. */
	public ConfluenceUserPreferences(PropertySet properties) {
		this.properties = properties;
	}

	/** The zone the user chose, else the system's. */
	public TimeZone getTimeZone() {
		String id = properties == null ? null : properties.getString(TIME_ZONE_KEY);
		return id == null ? TimeZone.getDefault() : TimeZone.getInstance(id);
	}

	public void setTimeZone(TimeZone timeZone) {
		if (properties == null) {
			return;
		}
		if (timeZone == null) {
			properties.remove(TIME_ZONE_KEY);
		} else {
			properties.setString(TIME_ZONE_KEY, timeZone.getID());
		}
	}
}
