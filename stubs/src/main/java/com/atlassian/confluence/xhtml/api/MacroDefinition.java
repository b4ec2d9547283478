/* Stand-in for the Confluence host: one macro of a page (name, parameters, body), read from or written to storage format. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;

import java.util.HashMap;
import java.util.Map;

public class MacroDefinition {

	public static final String DEFAULT_STORAGE_VERSION = "1";

	private String name;
	private Map<String, String> parameters = new HashMap<>();
	private Map<String, Object> typedParameters = new HashMap<>();
	private String defaultParameterValue;
	private MacroBody body;
	private String storageVersion = DEFAULT_STORAGE_VERSION;

	public static MacroDefinitionBuilder builder() {
		return new MacroDefinitionBuilder();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The map itself, so that changes to it change the macro. */
	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters == null ? new HashMap<>() : parameters;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public Map<String, Object> getTypedParameters() {
		return typedParameters;
	}

	public void setTypedParameters(Map<String, Object> typedParameters) {
		this.typedParameters = typedParameters == null ? new HashMap<>() : typedParameters;
	}

	public <T> T getTypedParameter(String name, Class<T> type) {
		Object value = typedParameters.get(name);
		return type.isInstance(value) ? type.cast(value) : null;
	}

	/** A null value removes the parameter. */
	public void setTypedParameter(String name, Object value) {
		if (value == null) {
			typedParameters.remove(name);
		} else {
			typedParameters.put(name, value);
		}
	}

	public String getDefaultParameterValue() {
		return defaultParameterValue;
	}

	public void setDefaultParameterValue(String defaultParameterValue) {
		this.defaultParameterValue = defaultParameterValue;
	}

	public MacroBody getBody() {
		return body;
	}

	public void setBody(MacroBody body) {
		this.body = body;
	}

	/** The body as written, empty for a macro without one. */
	public String getBodyText() {
		return body == null ? "" : body.getBody();
	}

	public String getStorageVersion() {
		return storageVersion;
	}

	public void setStorageVersion(String storageVersion) {
		this.storageVersion = storageVersion;
	}

	@Override
	public String toString() {
		return "macro " + name + " " + parameters;
	}
}
