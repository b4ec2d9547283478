/* Stand-in for the Confluence host: a macro body of plain text, taken as written. */
package com.atlassian.confluence.content.render.xhtml.definition;

public class PlainTextMacroBody implements MacroBody {

	private final String body;

	public PlainTextMacroBody(String body) {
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
