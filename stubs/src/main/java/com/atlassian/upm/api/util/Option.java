/*
 * Stand-in for the Confluence host: a value that may be absent, iterated as zero or one element.
 * The host's licence services only ever answer with an absent one.
 */
package com.atlassian.upm.api.util;

import java.util.Collections;
import java.util.Iterator;

public final class Option<T> implements Iterable<T> {

	private static final Option<?> NONE = new Option<>();

	private Option() {
	}

	@SuppressWarnings("unchecked")
	public static <T> Option<T> none() {
		return (Option<T>) NONE;
	}

	/**
	 * Always false here, as no value can be put in; the real Option also has defined values.
	 */
	public boolean isDefined() {
		return false;
	}

	@Override
	public Iterator<T> iterator() {
		return Collections.emptyIterator();
	}
}
