/* Stand-in for the Confluence host: a blog post of a space, dated by its creation date. */
package com.atlassian.confluence.pages;

import java.text.SimpleDateFormat;

public class BlogPost extends AbstractPage {

	public static final String CONTENT_TYPE = "blogpost";

	@Override
	public String getType() {
		return CONTENT_TYPE;
	}

	/** /display/KEY/yyyy/MM/dd/Title */
	public String getDatePath() {
		return new SimpleDateFormat("yyyy/MM/dd").format(getCreationDate());
	}
}
