/* Stand-in for the Confluence host: the mail servers the site is set up with (one, writing to a folder). */
package com.atlassian.mail.server;

public class MailServerManager {

	protected SMTPMailServer defaultServer;

	public MailServerManager(SMTPMailServer defaultServer) {
		this.defaultServer = defaultServer;
	}

	public SMTPMailServer getDefaultSMTPMailServer() {
		return defaultServer;
	}
}
