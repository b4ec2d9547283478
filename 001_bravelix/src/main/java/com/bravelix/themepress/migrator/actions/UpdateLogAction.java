/*
 * JSON endpoints the migrator page polls. execute hands back the live feedback gathered since the
 * last poll and marks the run complete once Migrator's in-progress flag is off. loadProgressLog
 * returns the whole log file, and resetLogs deletes the log files.
 */
package com.bravelix.themepress.migrator.actions;

import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.themepress.migrator.Migrator;
import com.bravelix.themepress.migrator.util.Logger;

public class UpdateLogAction extends BravelixActionSupport
{
	public String execute() throws Exception
	{
		JSONObject json = new JSONObject();
		json.put("success", true);
		json.put("complete", !Migrator.isInProgress());
		// Fetching clears the buffer, so each message shows up in only one poll response.
		json.put("snippet", Logger.fetchAndClearLiveFeedback().toString());
		return setJSONSuccess(json);
	}

	// Used to load progress log
	public String loadProgressLog() throws Exception
	{
		JSONObject json = new JSONObject();
		json.put("success", true);
		json.put("snippet", Logger.getLogFileContents());
		return setJSONSuccess(json);
	}

	// Used to delete existing log files
	public String resetLogs() throws Exception
	{
		Logger.resetLogs();
		return SUCCESS;
	}
}
