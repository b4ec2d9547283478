/* Stand-in for the Confluence host: gives the macro that takes the place of a macro. */
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionUpdater {

	MacroDefinition update(MacroDefinition macro);
}
