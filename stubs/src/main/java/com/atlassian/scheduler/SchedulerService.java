/*
 * Stand-in for the Confluence host: keeps the job runners that plug-ins register, by key, and
 * runs one when asked. A runner that throws ends its run as failed.
 */
package com.atlassian.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SchedulerService {

	protected final Map<String, JobRunner> runners = new ConcurrentHashMap<>();

	public void registerJobRunner(String key, JobRunner runner) {
		runners.put(key, runner);
	}

	/** Null when no runner has that key. */
	public JobRunnerResponse runJobNow(String key) {
		JobRunner runner = runners.get(key);
		if (runner == null) {
			return null;
		}
		try {
			JobRunnerResponse response = runner.runJob(new JobRunnerRequest());
			return response != null ? response : JobRunnerResponse.success();
		} catch (RuntimeException ex) {
			return JobRunnerResponse.failed(ex.toString());
		}
	}
}
