/*
 * Builds a CSV of every member of the confirmed group for Confluence administrators; validate adds
 * an action error for callers who are not administrators. execute assembles the whole text in
 * memory with quote, comma and newLine: one heading row, then one row per username from
 * SignUp.getAllMemberUsernames. It writes the text to a temp file and exposes its download path
 * through getDownloadPath.
 */
package com.bravelix.themepress.community.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.user.User;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.community.model.SignUp;
import com.bravelix.themepress.util.ThemePress;

import java.io.File;

public class DownloadUsersAction extends ConfluenceActionSupport
{
	protected String downloadPath;


	@Override
	public String execute() throws Exception
	{
		// The file name is fixed, so every export targets the same users.csv in the Confluence
		// temp directory.
		File csvFile = BravelixFile.getConfluenceTempDirectoryPath("users.csv");
		StringBuilder csv = new StringBuilder();

		// Create headings row
		quote(csv, "Username");
		comma(csv);
		quote(csv, "First Name");
		comma(csv);
		quote(csv, "Last Name");
		comma(csv);
		quote(csv, "Email");
		comma(csv);
		quote(csv, "Company");
		comma(csv);
		quote(csv, "City");
		comma(csv);
		quote(csv, "State");
		comma(csv);
		quote(csv, "Country Code");
		comma(csv);
		quote(csv, "Country Name");
		comma(csv);
		quote(csv, "Time Zone");

		newLine(csv);

		// Create rows for each user
		for(String username : SignUp.getAllMemberUsernames())
		{
			User user = Confluence.getUser(username);
			
			// Columns must follow the heading row's order; a missing property still yields an
			// empty quoted field, so rows never shorten.
			quote(csv, username);
			comma(csv);
			quote(csv, SignUp.getUserData(user, SignUp.FIRST_NAME_KEY));
			comma(csv);
			quote(csv, SignUp.getUserData(user, SignUp.LAST_NAME_KEY));
			comma(csv);
			quote(csv, user.getEmail());
			comma(csv);
			quote(csv, SignUp.getUserData(user, SignUp.COMPANY_KEY));
			comma(csv);
			quote(csv, SignUp.getUserData(user, SignUp.CITY_KEY));
			comma(csv);
			quote(csv, SignUp.getUserData(user, SignUp.STATE_KEY));
			comma(csv);
			quote(csv, SignUp.getUserData(user, SignUp.COUNTRY_CODE_KEY));
			comma(csv);
			quote(csv, SignUp.getUserData(user, SignUp.COUNTRY_NAME_KEY));
			comma(csv);
			quote(csv, ThemePress.timeZoneCaption(Confluence.getUserPreferences(user).getTimeZone()));
			
			newLine(csv);

		}

		BravelixFile.write(csv.toString(), csvFile);
		// The contentType query parameter is appended after the prepared path, so the link itself
		// carries application/csv.
		String path = BravelixFile.prepareDownloadPath(csvFile.getPath()) + "?contentType=application/csv";
		setDownloadPath(path);
		BravelixFile.allowUserToDownload(csvFile);
		return SUCCESS;
	}


	// Embedded quotes are doubled so the field stays one CSV value
	protected void quote(StringBuilder csv, String value)
	{
		// Example: He said "hi" becomes "He said ""hi""", and a value that BravelixString.isSet
		// rejects becomes an empty pair of quotes.
		csv.append('"').append(BravelixString.isSet(value) ? value.replace("\"", "\"\"") :"").append('"');
	}


	protected void comma(StringBuilder csv)
	{
		csv.append(',');
	}


	protected void newLine(StringBuilder csv)
	{
		// The server JVM's separator is used, so rows end in \r\n on Windows hosts and \n
		// elsewhere.
		csv.append(System.getProperty("line.separator"));
	}


	@Override
	public void validate()
	{
		super.validate();
		if (!Confluence.isConfluenceAdministrator())
		{
			addActionError(getText("config.insufficient.permissions"));
		}
	}


	public String getDownloadPath()
	{
		return downloadPath;
	}


	public void setDownloadPath(String downloadPath)
	{
		this.downloadPath = downloadPath;
	}
}
