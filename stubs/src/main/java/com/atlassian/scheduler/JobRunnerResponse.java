/* Stand-in for the Confluence host: how a run of a job ended. */
package com.atlassian.scheduler;

public class JobRunnerResponse {

	protected final boolean successful;
	protected final String message;

	protected JobRunnerResponse(boolean successful, String message) {
		this.successful = successful;
		this.message = message;
	}

	public static JobRunnerResponse success() {
		return new JobRunnerResponse(true, null);
	}

	public static JobRunnerResponse failed(String message) {
		return new JobRunnerResponse(false, message);
	}

	public boolean isSuccessful() {
		return successful;
	}

	public String getMessage() {
		return message;
	}
}
