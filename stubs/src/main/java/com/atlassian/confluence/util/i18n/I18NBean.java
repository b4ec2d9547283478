/* Stand-in for the Confluence host: message texts from the properties bundles the host and plug-ins hand in. */
package com.atlassian.confluence.util.i18n;

import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class I18NBean {

	private final List<Properties> bundles = new CopyOnWriteArrayList<>();

	public void addBundle(Properties bundle) {
		bundles.add(bundle);
	}

	/** A key that no bundle holds comes back as it is. */
	public String getText(String key) {
		for (Properties bundle : bundles) {
			String text = bundle.getProperty(key);
			if (text != null) {
				return text;
			}
		}
		return key;
	}

	public String getText(String key, Object[] args) {
		return MessageFormat.format(getText(key).replace("'", "''"), args);
	}
}
