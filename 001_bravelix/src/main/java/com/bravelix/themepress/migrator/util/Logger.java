/*
 * Static logger for the migrator. It writes timestamped lines to a troubleshooting log and HTML
 * table rows to audit and review files, all placed in the migrator home by
 * Migrator.getMigratorHomeFile. File handles are cached in static fields until resetLogs deletes
 * the files and clears them. Each log line is also added to an in-memory buffer that
 * fetchAndClearLiveFeedback hands over and drops, so a poller sees each line once. Audit rows wrap
 * the brief in a Confluence task-list item and are skipped when the same row is already in the
 * file.
 */
package com.bravelix.themepress.migrator.util;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.util.HtmlUtil;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixDate;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.SafeId;
import com.bravelix.themepress.migrator.Migrator;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * The Logger logs things to Zen-Migrator.log, Zen-Migration-Audit.html and Zen-Migration-Review.html
 * 		Zen-Migrator.log is used for troubleshooting
 * 		Zen-Migration-Audit.html is an HTML audit table of changes
 * 		Zen-Migration-Review.html is an HTML review table of changes
 */
public class Logger
{
	public static final String LOG_FILENAME = "Zen-Migrator.log";
 	public static final String AUDIT_FILENAME  = "Zen-Migration-Audit.html";
	public static final String REVIEW_FILENAME  = "Zen-Migration-Review.html";

 	private static final String INFO = "[INFO ";
 	private static final String WARN = "[WARNING ";
 	private static final String ERROR = "[ERROR ";

 	private static final String NEW_LINE = System.getProperty("line.separator");
 	private static final String CONFLUENCE_LOG_PREFIX = "[ZEN-MIGRATOR]  ";
 	private static final String CONFLUENCE_AUDIT_PREFIX = "[ZEN-MIGRATION-AUDIT]  ";
 	private static final String CONFLUENCE_REVIEW_PREFIX = "[ZEN-MIGRATION-REVIEW]  ";

 	public static String SEPARATOR = System.getProperty("line.separator");
 	

 	private static File LOG_FILE;
	private static File AUDIT_FILE;
	private static File REVIEW_FILE;
 	private static StringBuilder liveFeedback;


	/**
	 * The link text is "SPACEKEY: title"; only the title is HTML-encoded.
	 */
	public static synchronized void audit(AbstractPage abstractPage, String brief, File logFile)
	{
		audit(brief, "<a href=\"" + Confluence.getPageURL(abstractPage, true) + "\">"  + abstractPage.getSpaceKey() + ": " + HtmlUtil.htmlEncode(abstractPage.getTitle()) + "</a>", logFile);
	}

	// Appends a table row to the given log file unless an identical entry is already there
	public static synchronized void audit(String brief, String linkOrMoreInfo, File logFile)
	{
		// Uses the JVM default time zone; the timestamp sits in the first cell, before the task
		// id.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timestamp = f.format(new Date());

		String lineToWrite = "<tr>" +
						"<td>" + timestamp + "</td>" +
						"<td>" + taskListItem(brief) + "</td>" +
						"<td>" + (linkOrMoreInfo == null ? "" : linkOrMoreInfo) + "</td>" +
						"</tr>" + NEW_LINE ;
		// Only the text after the task id is checked, so both the random id and the timestamp are
		// ignored. The same brief and link logged an hour later therefore count as a duplicate and
		// are not written.
		try
		{
			// Check if duplicate, ignoring the unique task id
			if (!isItemInAuditLog(lineToWrite.split("</ac:task-id>")[1], logFile))
				BravelixFile.write(lineToWrite, logFile, true);
		}
		catch (IOException iox)
		{
			// Write failures go only to standard output and are not rethrown to the caller.
			System.out.println(CONFLUENCE_AUDIT_PREFIX+" Failure writing to " + logFile.getName() + " Log. AUDIT MESSAGE: " + brief);
		}
	}

	private static boolean isItemInAuditLog(String item, File logFile) throws IOException
	{
		String contents = getLogFileContents(logFile);
		// Plain substring search that reads the whole file on every audit call.
		return contents.contains(item);
	}
	
	public static synchronized StringBuilder fetchAndClearLiveFeedback()
	{
		StringBuilder currentLog = getLiveFeedback();
		// The next getLiveFeedback call starts a fresh, empty buffer.
		liveFeedback = null;
		return currentLog;
	}

	private static String taskListItem(String task)
	{
		// A new id for each row, which is why the duplicate check cuts the id out.
		String uniqueId = SafeId.safeId();
		return "<ac:task-list><ac:task>" +
					"<ac:task-id>" + uniqueId + "</ac:task-id>" +
					"<ac:task-status>incomplete</ac:task-status>" +
					"<ac:task-body>" + task + "</ac:task-body>" +
				"</ac:task></ac:task-list>";
	}

	/**
	 * Gets the audit log file (html)
	 * @return
	 */
	public static File getAuditFile()
	{
		try
		{
			// Resolved lazily and cached until resetLogs clears it.
			if (AUDIT_FILE == null)
			AUDIT_FILE = Migrator.getMigratorHomeFile(AUDIT_FILENAME);
			return AUDIT_FILE;
		}
		catch (IOException ex)
		{
			System.out.println(CONFLUENCE_AUDIT_PREFIX+" Failure writing to Audit Log. Message: " + ex.getMessage());
			// Callers get null, not an exception, when the path cannot be resolved.
			return null;
		}
	}

	public static File getReviewFile()
	{
		try
		{
			if (REVIEW_FILE == null)
				REVIEW_FILE = Migrator.getMigratorHomeFile(REVIEW_FILENAME);
			return REVIEW_FILE;
		}
		catch (IOException ex)
		{
			System.out.println(CONFLUENCE_REVIEW_PREFIX+" Failure writing to Review Log. Message: " + ex.getMessage());
			return null;
		}
	}

	protected static File getLogFile() throws IOException
	{
		// Unlike the audit and review getters, this one passes IOException on to the caller.
		if (LOG_FILE == null) LOG_FILE = Migrator.getMigratorHomeFile(LOG_FILENAME);
		return LOG_FILE;
	}

	public static String getLogFileContents() throws IOException
	{
		return getLogFileContents(getLogFile());
	}

	public static String getLogFileContents(File logFile) throws IOException
	{
		return BravelixFile.readFile(logFile);
	}

	private static synchronized void log(String prefix, String message)
	{
		log(prefix, message, null);
	}

	private static synchronized void log(String prefix, String message, Exception ex)
	{
		try
		{
			// When no log file is available, the message goes to standard output and not to the
			// live feedback.
			if (getLogFile() != null)
			{
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String timestamp = f.format(new Date());

				try
				{
					// Gives "[INFO <timestamp>]  message"; newline() passes empty prefix and
					// message, giving just "<timestamp>]  ".
					String completeMessage = prefix + timestamp + "]  " + message + SEPARATOR;
					BravelixFile.write(completeMessage, getLogFile(), true);
					logLiveFeedback(completeMessage);

					if (ex != null)
					{
						// The whole stack trace is written as one bracketed, comma-separated line.
						completeMessage = "Caused by:  " + Arrays.toString(ex.getStackTrace()) + SEPARATOR;
						BravelixFile.write(completeMessage, getLogFile(), true);
						logLiveFeedback(completeMessage);
					}
				}
				catch (IOException iox)
				{
					// This catch handles write failures; the outer catch handles failure to
					// resolve the log file.
					System.out.println(CONFLUENCE_LOG_PREFIX + " Failure writing to Migrator Log. Message: " + message);
				}
			}
			else
			{
				System.out.println(CONFLUENCE_LOG_PREFIX + message);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	protected static synchronized void logLiveFeedback(String message)
	{
		// Creates the buffer on first use and appends under the class lock shared with
		// fetchAndClearLiveFeedback.
		getLiveFeedback().append(message);
	}

	protected static StringBuilder getLiveFeedback()
	{
		if (liveFeedback == null) liveFeedback = new StringBuilder();
		return liveFeedback;
	}

	public static void info(String aMessage)
	{
		log(INFO, aMessage);
	}

	public static void newline()
	{
		log("", "");
	}

	public static void resetLogs() throws IOException
	{
		BravelixDate.formatDateTime(Calendar.getInstance(), Confluence.getSystemTimeZone(), "-yyyy-MM-dd-HH-mm-ss", true);
		// Each file is deleted and its cached handle cleared, so the next getter resolves the path
		// again.
		getAuditFile().delete();
		AUDIT_FILE = null;
		getLogFile().delete();
		LOG_FILE = null;
		getReviewFile().delete();
		REVIEW_FILE = null;
	}

	public static void warn(String aMessage)
	{
		log(WARN, aMessage);
	}

	public static void error(String aMessage)
	{
		log(ERROR, aMessage);
		// Errors are echoed to standard output as well as to the file.
		System.out.println(CONFLUENCE_LOG_PREFIX + aMessage);
	}

	public static void error(String aMessage, Exception e)
	{
		log(ERROR, aMessage, e);
		// Only the cause's message is logged, as a separate line; the full stack goes to standard
		// error below.
		if(e.getCause() != null)
		{
			log(ERROR, "Caused by: "+e.getCause().getMessage()+"  Check Confluence logs for stack trace.");
		}
		System.out.println(CONFLUENCE_LOG_PREFIX + aMessage);
		e.printStackTrace();
	}
}
