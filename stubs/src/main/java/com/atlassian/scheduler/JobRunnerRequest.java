/* Stand-in for the Confluence host: one run of a job, by the job's key and the time it started. */
package com.atlassian.scheduler;

import java.util.Date;

public class JobRunnerRequest {

	protected final String jobRunnerKey;
	protected final Date startTime = new Date();

	public JobRunnerRequest(String jobRunnerKey) {
		this.jobRunnerKey = jobRunnerKey;
	}

	public String getJobRunnerKey() {
		return jobRunnerKey;
	}

	public Date getStartTime() {
		return startTime;
	}
}
