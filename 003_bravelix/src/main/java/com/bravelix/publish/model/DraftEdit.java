package com.bravelix.publish.model;

import com.atlassian.confluence.pages.Draft;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Who edited a draft and when: one line per save ("username", a tab, the time), kept on the draft.
 */
public class DraftEdit
	{
	public static final String EDIT_HISTORY_KEY = "com.bravelix.publish.draft.edits";

	public static void addDraftToEditHistory(Draft draft, String username)
		{
		String history = Confluence.getMetaData(draft, EDIT_HISTORY_KEY);
		// The time is in the server's zone, to the second, with no offset written.
		String edit = username + "\t" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
		// The first edit is stored without a leading newline. Later edits each go on a new line.
		Confluence.setMetaData(draft, EDIT_HISTORY_KEY, BravelixString.isSet(history) ? history + "\n" + edit : edit);
		}
	}
