/*
 * Stand-in for the Confluence host: the outgoing mail server. It delivers nothing over the
 * network: it writes each message it is given, headers then body, to a file of its folder.
 */
package com.atlassian.mail.server;

import com.atlassian.mail.MailMessage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

public class SMTPMailServer {

	protected final File folder;
	protected final String defaultFrom;
	protected final AtomicLong sent = new AtomicLong();

	public SMTPMailServer(File folder, String defaultFrom) {
		this.folder = folder;
		this.defaultFrom = defaultFrom;
	}

	public String getDefaultFrom() {
		return defaultFrom;
	}

	/** A message without a sender goes from the default sender. Gives the file written. */
	public File send(MailMessage message) throws IOException {
		if (message.getTo() == null || message.getTo().isBlank()) {
			throw new IOException("A mail message needs a recipient");
		}
		String from = message.getFrom() == null || message.getFrom().isBlank() ? defaultFrom : message.getFrom();
		StringBuilder text = new StringBuilder();
		text.append("From: ").append(message.getFromName() == null ? from : message.getFromName() + " <" + from + ">").append("\r\n");
		text.append("To: ").append(message.getTo()).append("\r\n");
		if (message.getCc() != null) {
			text.append("Cc: ").append(message.getCc()).append("\r\n");
		}
		if (message.getBcc() != null) {
			text.append("Bcc: ").append(message.getBcc()).append("\r\n");
		}
		text.append("Subject: ").append(message.getSubject() == null ? "" : message.getSubject()).append("\r\n");
		text.append("Content-Type: ").append(message.getMimeType()).append("; charset=UTF-8\r\n\r\n");
		text.append(message.getBody() == null ? "" : message.getBody());
		Files.createDirectories(folder.toPath());
		File file = new File(folder, System.currentTimeMillis() + "-" + sent.incrementAndGet() + ".eml");
		Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
		return file;
	}
}
