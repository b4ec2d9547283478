/*
 * Scheduled job runner, the Spring bean "themeCacheCleaner", that reloads themes through
 * ThemePlugin, logs a debug line, then reports success to the scheduler if reloading did not
 * throw.
 */
package com.bravelix.themepress.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.themepress.settings.ThemePlugin;

import org.springframework.stereotype.Component;

@Component("themeCacheCleaner")
public class ThemeCacheCleaner implements JobRunner
{
	public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest)
	{
		ThemePlugin.reloadThemes();
		BravelixLog.logDebug("ThemeCacheCleaner job ran.");
		return JobRunnerResponse.success();
	}
}
