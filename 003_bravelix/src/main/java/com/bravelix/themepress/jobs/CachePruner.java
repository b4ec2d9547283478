/*
 * Scheduled job runner, registered as the Spring bean "cachePruner", that clears the rendered page
 * cache, writes a debug log line and reports success to the scheduler when cleaning returns
 * without throwing.
 */
package com.bravelix.themepress.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.themepress.util.RenderedPageCache;

import org.springframework.stereotype.Component;

@Component("cachePruner")
public class CachePruner implements JobRunner
{
	public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest)
	{
		RenderedPageCache.cleanCache();
		BravelixLog.logDebug("CachePruner job ran.");
		return JobRunnerResponse.success();
	}
}
