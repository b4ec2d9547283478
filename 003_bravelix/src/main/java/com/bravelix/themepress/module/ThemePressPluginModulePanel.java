package com.bravelix.themepress.module;

/**
 * One panel that a ThemePress plug-in module adds: its name, the selector of the element it goes
 * in, and the Velocity template (with the template's folder) that renders it.
 */
public class ThemePressPluginModulePanel {
	/**
	 * These are filled through the setters and stay null until set. Nothing here checks them.
	 */
	protected String name;
	protected String selector;
	protected String template;
	protected String templateLocation;

	public String getName() {
		return name;
	}

	public String getSelector() {
		return selector;
	}

	public String getTemplate() {
		return template;
	}

	public String getTemplateLocation() {
		return templateLocation;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public void setTemplateLocation(String templateLocation) {
		this.templateLocation = templateLocation;
	}
}
