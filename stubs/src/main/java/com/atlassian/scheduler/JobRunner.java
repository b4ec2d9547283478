/* Stand-in for the Confluence host: a job the scheduler runs. */
package com.atlassian.scheduler;

public interface JobRunner {

	JobRunnerResponse runJob(JobRunnerRequest request);
}
