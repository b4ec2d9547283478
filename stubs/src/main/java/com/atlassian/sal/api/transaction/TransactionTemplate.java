/* Stand-in for the Confluence host: runs work in a transaction; the in-memory site has none, so it runs the work at once. */
package com.atlassian.sal.api.transaction;

public class TransactionTemplate {

	public <T> T execute(TransactionCallback<T> callback) {
		return callback.doInTransaction();
	}
}
