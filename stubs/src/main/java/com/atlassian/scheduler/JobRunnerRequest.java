/* Stand-in for the Confluence host: one run of a job, handed to the job's runner. */
package com.atlassian.scheduler;

/**
 * Carries nothing here; a real request gives the job's id, configuration and start time.
 */
public class JobRunnerRequest {
}
