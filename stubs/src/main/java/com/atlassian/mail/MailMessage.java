/* Stand-in for the Confluence host: one mail message for the mail server to send. */
package com.atlassian.mail;

public class MailMessage {

	protected String to;
	protected String cc;
	protected String bcc;
	protected String from;
	protected String fromName;
	protected String subject;
	protected String body;
	protected String mimeType = "text/plain";

	public MailMessage(String to) {
		this.to = to;
	}

	public String getTo() {
		return to;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
