/* Stand-in for the Confluence host: the body of a macro in storage format. */
package com.atlassian.confluence.content.render.xhtml.definition;

public interface MacroBody {

	/** The body as written in the page: storage format for rich text, the bare text for plain text. */
	String getBody();
}
