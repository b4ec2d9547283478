/* Stand-in for the Confluence host: work to run inside a transaction. */
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {

	T doInTransaction();
}
