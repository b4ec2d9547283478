/* Stand-in for the Confluence host: storage format that is not well formed, with where it breaks. */
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlParsingException extends XhtmlException {

	private final int lineNumber;
	private final int columnNumber;

	public XhtmlParsingException(String message, int lineNumber, int columnNumber) {
		super(message);
		this.lineNumber = lineNumber;
		this.columnNumber = columnNumber;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public int getColumnNumber() {
		return columnNumber;
	}
}
