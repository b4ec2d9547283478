/*
 * Compares strings through String.compareToIgnoreCase; holding no state, one shared instance
 * serves every caller.
 */
package com.bravelix.core.util;

import java.util.Comparator;

/**
 * Orders strings alphabetically without regard to case.
 */
public class CaseInsensitiveComparator implements Comparator<String> {

	public static final CaseInsensitiveComparator SINGLETON = new CaseInsensitiveComparator();

	@Override
	public int compare(String string1, String string2) {
		// Neither string may be null.
		return string1.compareToIgnoreCase(string2);
	}

}
