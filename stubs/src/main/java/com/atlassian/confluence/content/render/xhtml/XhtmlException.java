/* Stand-in for the Confluence host: a failure reading or writing storage-format XHTML. */
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {

	public XhtmlException(String message) {
		super(message);
	}
}
