/* Stand-in for the Confluence host: the way to the host's mail servers. */
package com.atlassian.mail;

import com.atlassian.mail.server.MailServerManager;
import com.atlassian.spring.container.ContainerManager;

public class MailFactory {

	public static MailServerManager getServerManager() {
		return (MailServerManager) ContainerManager.getComponent("mailServerManager");
	}
}
