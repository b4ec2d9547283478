/*
 * Collects a message's fields through setters, then send checks them, finds the site's default
 * SMTP server and hands it one MailMessage built from those fields; nothing is sent until send is
 * called.
 */
package com.bravelix.core.confluence;

import com.atlassian.mail.MailFactory;
import com.atlassian.mail.MailMessage;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.bravelix.core.util.BravelixString;

/**
 * A mail message, sent through the site's default mail server. Unless told otherwise, a message
 * needs a sender; without one the server's default sender is used.
 */
public class Email {

	protected String to;
	protected String cc;
	protected String bcc;
	protected String from;
	protected String fromName;
	/**
	 * Starts true, so send rejects a message without a sender unless setFromRequired(false) is
	 * called first.
	 */
	protected boolean fromRequired = true;
	protected String subject;
	protected String body;
	protected boolean html;

	public void send() throws Exception {
		if (!BravelixString.isSet(to))
			throw new Exception("The email has no recipient.");
		if (fromRequired && !BravelixString.isSet(from))
			throw new Exception("The email has no sender.");
		MailServerManager serverManager = MailFactory.getServerManager();
		// A missing server manager is treated like a missing default server, so both end in the
		// same error.
		SMTPMailServer server = serverManager == null ? null : serverManager.getDefaultSMTPMailServer();
		if (server == null)
			throw new Exception("No mail server is set up.");
		MailMessage message = new MailMessage(to);
		// Optional fields that BravelixString.isSet rejects are passed on as null.
		message.setCc(BravelixString.isSet(cc) ? cc : null);
		message.setBcc(BravelixString.isSet(bcc) ? bcc : null);
		message.setFrom(BravelixString.isSet(from) ? from : null);
		message.setFromName(BravelixString.isSet(fromName) ? fromName : null);
		message.setSubject(subject);
		message.setBody(body);
		// The html flag only picks the MIME type; the body is sent as given.
		message.setMimeType(html ? "text/html" : "text/plain");
		server.send(message);
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public void setFromRequired(boolean fromRequired) {
		this.fromRequired = fromRequired;
	}

	public void setHtml(boolean html) {
		this.html = html;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setTo(String to) {
		this.to = to;
	}
}
