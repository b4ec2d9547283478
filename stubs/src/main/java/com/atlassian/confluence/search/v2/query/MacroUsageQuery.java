/* Stand-in for the Confluence host: content whose storage-format body uses the macro of this name. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.regex.Pattern;

public class MacroUsageQuery implements SearchQuery {

	protected final Pattern use;

	public MacroUsageQuery(String macroName) {
		use = Pattern.compile("<ac:(structured-)?macro\\s[^>]*ac:name=\"" + Pattern.quote(macroName) + "\"");
	}

	@Override
	public boolean matches(ContentEntityObject content) {
		return use.matcher(content.getBodyAsString()).find();
	}
}
