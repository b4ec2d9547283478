/* Stand-in for the Confluence host: content in spaces of one kind (site-wide or personal). */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.service.SpaceCategoryEnum;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceType;

public class SpaceCategoryQuery implements SearchQuery {

	protected final SpaceCategoryEnum category;

	public SpaceCategoryQuery(SpaceCategoryEnum category) {
		this.category = category;
	}

	@Override
	public boolean matches(ContentEntityObject content) {
		Space space = SearchManager.spaceOf(content);
		return space != null
				&& space.getSpaceType() == (category == SpaceCategoryEnum.PERSONAL ? SpaceType.PERSONAL : SpaceType.GLOBAL);
	}
}
