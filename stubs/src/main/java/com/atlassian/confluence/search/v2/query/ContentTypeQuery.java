/* Stand-in for the Confluence host: content of one of the given types. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public class ContentTypeQuery implements SearchQuery {

	protected final Set<ContentTypeEnum> types;

	public ContentTypeQuery(Collection<ContentTypeEnum> types) {
		this.types = types.isEmpty() ? EnumSet.noneOf(ContentTypeEnum.class) : EnumSet.copyOf(types);
	}

	@Override
	public boolean matches(ContentEntityObject content) {
		return types.stream().anyMatch(type -> type.getRepresentation().equals(content.getType()));
	}
}
