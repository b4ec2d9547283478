/* Stand-in for the Confluence host: what a conversion or a macro runs for (page, space, kind of output). */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ConversionContext {

	ContentEntityObject getEntity();

	String getSpaceKey();
}
