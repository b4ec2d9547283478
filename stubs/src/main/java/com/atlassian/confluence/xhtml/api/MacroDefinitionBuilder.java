/* Stand-in for the Confluence host: builds a macro definition step by step. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;

import java.util.HashMap;
import java.util.Map;

public class MacroDefinitionBuilder {

	private final MacroDefinition macro = new MacroDefinition();

	public MacroDefinitionBuilder withName(String name) {
		macro.setName(name);
		return this;
	}

	public MacroDefinitionBuilder withParameters(Map<String, String> parameters) {
		macro.setParameters(new HashMap<>(parameters));
		return this;
	}

	public MacroDefinitionBuilder withMacroBody(MacroBody body) {
		macro.setBody(body);
		return this;
	}

	public MacroDefinitionBuilder withStorageVersion(String storageVersion) {
		macro.setStorageVersion(storageVersion);
		return this;
	}

	public MacroDefinition build() {
		return macro;
	}
}
