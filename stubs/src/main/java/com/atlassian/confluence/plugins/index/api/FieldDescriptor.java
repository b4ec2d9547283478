/* Stand-in for the Confluence host: one field that an extractor adds to an index entry. */
package com.atlassian.confluence.plugins.index.api;

public class FieldDescriptor {

	public enum Store { YES, NO }

	public enum Index { NO, ANALYZED }

	protected final String name;
	protected final String value;
	protected final Store store;
	protected final Index index;

	public FieldDescriptor(String name, String value, Store store, Index index) {
		this.name = name;
		this.value = value;
		this.store = store;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/** Only an indexed field can be searched on. */
	public boolean isIndexed() {
		return index != Index.NO;
	}
}
