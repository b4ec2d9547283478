/* Stand-in for the Confluence host: a macro body in storage format, which may hold other macros. */
package com.atlassian.confluence.content.render.xhtml.definition;

public class RichTextMacroBody implements MacroBody {

	private final String body;

	public RichTextMacroBody(String body) {
		this.body = body == null ? "" : body;
	}

	@Override
	public String getBody() {
		return body;
	}

	@Override
	public String toString() {
		return body;
	}
}
