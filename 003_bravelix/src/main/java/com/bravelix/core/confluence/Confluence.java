package com.bravelix.core.confluence;

import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;

/**
 * The plug-in's one way into the host: static calls over the host's managers, which it finds by
 * their bean names.
 */
public class Confluence {

	public static I18NBean getI18NBean() {
		return (I18NBean) ContainerManager.getComponent("i18NBean");
	}

	/**
	 * A key with no text, or a host with no message bundles, gives the key itself.
	 */
	public static String getText(String key) {
		I18NBean i18n = getI18NBean();
		return i18n == null ? key : i18n.getText(key);
	}

	public static String getText(String key, Object[] args) {
		I18NBean i18n = getI18NBean();
		return i18n == null ? key : i18n.getText(key, args);
	}

}
