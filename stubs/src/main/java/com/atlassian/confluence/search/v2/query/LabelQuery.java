/* Stand-in for the Confluence host: content that carries the global label of this name. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.search.v2.SearchQuery;

public class LabelQuery implements SearchQuery {

	protected final Label label;

	public LabelQuery(String labelName) {
		this.label = new Label(labelName);
	}

	@Override
	public boolean matches(ContentEntityObject content) {
		return content.getLabels().contains(label);
	}
}
