/* Stand-in for the Confluence host: a time zone, wrapping the JDK's. */
package com.atlassian.confluence.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimeZone {

	private final java.util.TimeZone wrapped;

	protected TimeZone(java.util.TimeZone wrapped) {
		this.wrapped = wrapped;
	}

	/** Null for an id the JDK does not know (which it would read as GMT). */
	public static TimeZone getInstance(String id) {
		java.util.TimeZone zone = id == null ? null : java.util.TimeZone.getTimeZone(id);
		return zone == null || !zone.getID().equals(id) ? null : new TimeZone(zone);
	}

	public static TimeZone getDefault() {
		return new TimeZone(java.util.TimeZone.getDefault());
	}

	/** Every zone the JDK knows, by offset, then by id. */
	public static List<TimeZone> getSortedTimeZones() {
		List<String> ids = new ArrayList<>(Arrays.asList(java.util.TimeZone.getAvailableIDs()));
		List<TimeZone> zones = new ArrayList<>();
		for (String id : ids) {
			zones.add(getInstance(id));
		}
		zones.sort((a, b) -> a.wrapped.getRawOffset() != b.wrapped.getRawOffset()
				? Integer.compare(a.wrapped.getRawOffset(), b.wrapped.getRawOffset())
				: a.getID().compareTo(b.getID()));
		return zones;
	}

	public String getID() {
		return wrapped.getID();
	}

	public java.util.TimeZone getWrappedTimeZone() {
		return wrapped;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TimeZone && ((TimeZone) other).getID().equals(getID());
	}

	@Override
	public int hashCode() {
		return getID().hashCode();
	}
}
