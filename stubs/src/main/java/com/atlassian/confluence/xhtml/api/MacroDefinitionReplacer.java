/* Stand-in for the Confluence host: gives the storage format that takes the place of a macro. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;

public interface MacroDefinitionReplacer {

	String replace(MacroDefinition macro) throws XhtmlException;
}
