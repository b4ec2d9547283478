/* Stand-in for the Confluence host: one piece of content that a search found, with its indexed fields. */
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;
import java.util.Map;

public interface SearchResult {

	/** The content's class name and id, as "com.example.Page-1234". */
	Object getHandle();

	String getDisplayTitle();

	String getUrlPath();

	String getSpaceKey();

	String getSpaceName();

	Date getCreationDate();

	ConfluenceUser getCreatorUser();

	/** Further fields, such as "containingContentId", the id of an attachment's or comment's page. */
	Map<String, String> getExtraFields();
}
