/* Stand-in for the Confluence host: the names of the fields a search hit is asked to carry. */
package com.atlassian.confluence.search.v2;

import com.google.common.collect.ImmutableSet;

public class SearchFieldNames {

	protected static final ImmutableSet<String> DEFAULTS = ImmutableSet.of("handle", "type", "title", "urlPath",
			"spacekey", "created", "modified", "creator");

	public static ImmutableSet<String> withDefaultValues() {
		return DEFAULTS;
	}

	public static ImmutableSet<String> createWithDefaultValues(String... names) {
		return ImmutableSet.<String>builder().addAll(DEFAULTS).add(names).build();
	}
}
