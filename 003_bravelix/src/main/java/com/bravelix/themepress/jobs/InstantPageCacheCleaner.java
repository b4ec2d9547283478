/*
 * Scheduled job runner, exposed as the Spring bean "instantPageCacheCleaner", that resets the
 * instant page cache and reports success once the reset returns without an exception.
 */
package com.bravelix.themepress.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.bravelix.themepress.cache.InstantPageCache;

import org.springframework.stereotype.Component;

@Component("instantPageCacheCleaner")
public class InstantPageCacheCleaner implements JobRunner
{
	public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest)
	{
		InstantPageCache.reset();
		return JobRunnerResponse.success();
	}
}
