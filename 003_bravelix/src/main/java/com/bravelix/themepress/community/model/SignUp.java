/*
 * Handles self-service registration. registerNewUser creates an account in the unconfirmed group,
 * stores a registration token and emails a confirmation link; activate later moves the user into
 * the confirmed group and sets the chosen password. Profile fields and the token are strings in
 * the user's property set, read and written through getUserData and setUserData under the key
 * constants.
 */
package com.bravelix.themepress.community.model;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.confluence.Email;
import com.bravelix.core.log.BravelixLog;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;

public class SignUp
{
	public static final String UNCONFIRMED_USER_GROUP = "unconfirmed-users";
	public static final String CONFIRMED_USER_GROUP = "aug-members";
	public static final String USER_REGISTRATION_TOKEN = "com.zenfoundation.user.registration.token";
	public static final String UTILITY_SPACE_KEY = "AUGutility";
	public static final String REGISTRATION_EMAIL_PAGE_TITLE = "Registration Confirmation Email";
	
	/**
	 * Prefix shared by every key constant below, including the registration token key.
	 */
	public static final String USER_DATA_KEY = "com.zenfoundation.user.";
	public static final String FIRST_NAME_KEY = "com.zenfoundation.user.first.name";
	public static final String LAST_NAME_KEY = "com.zenfoundation.user.last.name";
	public static final String COMPANY_KEY = "com.zenfoundation.user.company";
	public static final String CITY_KEY = "com.zenfoundation.user.city";
	public static final String STATE_KEY = "com.zenfoundation.user.state";
	public static final String COUNTRY_CODE_KEY = "com.zenfoundation.user.country.code";
	public static final String COUNTRY_NAME_KEY = "com.zenfoundation.user.country.name";


	// move from unconfirmed to confirmed
	public static void activate(User user, String password) throws EntityException
	{
		// Once all three calls succeed, the user is in the confirmed group but not the unconfirmed
		// one, and this password replaces the one set at creation.
		Confluence.addUserToGroup(user, CONFIRMED_USER_GROUP);
		Confluence.removeUserFromGroup(user, UNCONFIRMED_USER_GROUP);
		Confluence.setPassword(user, password);
	}


	public static void addRegistrationToken(User user)
	{
		setUserData(user, USER_REGISTRATION_TOKEN, Confluence.generateToken());
	}
	
	public static Pager<String> getAllMemberUsernames() throws EntityException
	{
		// Yields member names rather than User objects, so callers must look each user up by name.
		return Confluence.getGroupManager().getMemberNames(Confluence.getGroup(CONFIRMED_USER_GROUP));
	}


	public static String getRegistrationToken(User user)
	{
		// Only this reader guards against a null user; getUserData passes the user straight to the
		// property set lookup.
		return user == null ? null :
				getUserData(user, USER_REGISTRATION_TOKEN);
	}


	public static String getUserData(User user, String key)
	{
		return Confluence.getUserAccessor().getPropertySet(user).getString(key);
	}


	public static boolean isUnconfirmedUser(User user)
	{
		return Confluence.isGroupMember(user, UNCONFIRMED_USER_GROUP);
	}


	public static User registerNewUser(String username, String fullName, String emailAddress)
	{
		User user = Confluence.createUser(username, fullName, emailAddress, Confluence.generateToken(),
				new String[] { UNCONFIRMED_USER_GROUP });
		// When createUser returns null, registration stops here, so no token is stored and no
		// email is sent.
		if(user == null) { return null; }
		// The token must be stored before sendEmail, because the confirmation URL reads it back
		// through getRegistrationToken; without it, the link would end in t=null.
		addRegistrationToken(user);
		sendEmail(user, "Atlassian account confirmation");
		return user;
	}


	public static void sendEmail(User user, String subject)
	{
		try
		{
			// Velocity
			Map velocityContext = new HashMap();
			velocityContext.putAll(MacroUtils.defaultVelocityContext());
			velocityContext.put("user", user);
			// Example URL: base + "/bravelix/users/confirm.action?u=jsmith&t=<token>"; the username
			// is HTML-encoded, not URL-encoded.
			velocityContext.put("url", Confluence.getBaseUrl()
					+ "/bravelix/users/confirm.action?u=" + GeneralUtil.htmlEncode(user.getName())
					+ "&t=" + getRegistrationToken(user));
			Page page = Confluence.getPage(UTILITY_SPACE_KEY, REGISTRATION_EMAIL_PAGE_TITLE);
			// The email template is the stored body of a wiki page; it runs through Velocity first
			// and is then rendered to HTML in that page's context.
			String storageVersion = Confluence.getBodyAsString(page);
			String emailStorageFormat = VelocityUtils.getRenderedContent(storageVersion, 
					new VelocityContext(velocityContext));
			String emailHtml = Confluence.render(emailStorageFormat, page);

			// email
			SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();
			Email email = new Email();
			email.setSubject(subject);
			email.setTo(user.getEmail());
			email.setFromRequired(false);
			email.setFromName(mailServer.getDefaultFrom());
			email.setBody(emailHtml);
			email.setHtml(true);
			email.send();
		}
		catch (Exception ex)
		{
			// Any exception while building or sending is logged and swallowed, so registerNewUser
			// still returns the new user when the email fails.
			BravelixLog.logError("Failed to send registration confirmation email.", ex);
		}
	}


	public static void setUserData(User user, String key, String value)
	{
		Confluence.getUserAccessor().getPropertySet(user).setString(key, value);
	}
}
