/*
 * Sends an email from the current user's address to the posted recipient and answers in JSON. The
 * recipient, subject, body and optional Cc and Bcc arrive as request parameters. Execute builds an
 * Email from them and sends it, turning any send failure into a JSON error. Validate flags
 * anonymous users with an action error.
 */
package com.bravelix.themepress.actions;

import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.confluence.Email;
import com.bravelix.core.util.BravelixString;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

@SuppressWarnings("serial")
public class SendEmailAction extends BravelixActionSupport {

	protected String toEmailAddress;
	protected String emailCc;
	protected String emailBcc;
	protected String emailSubject;
	protected String emailBody;

	@PermittedMethods(HttpMethod.POST)
	public String execute() {
		Email email = new Email();
		email.setTo(getToEmailAddress());
		// The sender is always the logged-in user's own address and never comes from a request
		// parameter.
		email.setFrom(Confluence.getConfluenceUser().getEmail());
		email.setSubject(getEmailSubject());
		email.setBody(getEmailBody());
		// Cc and Bcc are set only when BravelixString.isSet accepts them, so blank fields leave
		// them unset.
		if (BravelixString.isSet(getEmailCc())) {
			email.setCc(getEmailCc());
		}
		if (BravelixString.isSet(getEmailBcc())) {
			email.setBcc(getEmailBcc());
		}
		try {
			email.send();
		} catch (Exception ex) {
			// The exception's message text is passed back to the caller unchanged, after a fixed
			// prefix.
			return setJSONError("Unable to send email: " + ex.getMessage());
		}
		return jsonSuccess("Email sent to: " + getToEmailAddress());
	}

	public String getEmailBcc() {
		return emailBcc;
	}

	public String getEmailBody() {
		return emailBody;
	}

	public String getEmailCc() {
		return emailCc;
	}

	public String getEmailSubject() {
		return emailSubject;
	}

	public String getToEmailAddress() {
		return toEmailAddress;
	}

	@StrutsParameter
	public void setEmailBcc(String emailBcc) {
		this.emailBcc = emailBcc;
	}

	@StrutsParameter
	public void setEmailBody(String emailBody) {
		this.emailBody = emailBody;
	}

	@StrutsParameter
	public void setEmailCc(String emailCc) {
		this.emailCc = emailCc;
	}

	@StrutsParameter
	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}

	@StrutsParameter
	public void setToEmailAddress(String toEmailAddress) {
		this.toEmailAddress = toEmailAddress;
	}

	@Override
	public void validate() {
		super.validate();
		if (Confluence.isAnonymousUser()) {
			addActionError(this.getText("config.insufficient.permissions"));
		}
	}

}
