/* Stand-in for the Confluence host: content whose index entry holds the value under the field, as the plug-ins' extractors fill it. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.spring.container.ContainerManager;

public class TermQuery implements SearchQuery {

	protected final String fieldName;
	protected final String value;

	public TermQuery(String fieldName, String value) {
		this.fieldName = fieldName;
		this.value = value;
	}

	@Override
	public boolean matches(ContentEntityObject content) {
		return ((SearchManager) ContainerManager.getComponent("searchManager")).indexedValues(content, fieldName)
				.contains(value);
	}
}
