/* Stand-in for the Confluence host: one uploaded file, waiting to be stored as an attachment. */
package com.atlassian.confluence.core;

import java.io.IOException;
import java.io.InputStream;

public interface AttachmentResource {

	String getFilename();

	String getContentType();

	String getComment();

	InputStream getInputStream() throws IOException;
}
