/*
 * Orders files by last-modified time, oldest first; a null or non-File argument counts as time
 * zero, so it sorts before files that have a time.
 */
package com.bravelix.core.util;

import java.io.File;
import java.util.Comparator;

@SuppressWarnings("unchecked")
public class FileDateComparator implements Comparator {

	public int compare(Object file1, Object file2) {
		Long f1 = new Long(((file1 != null) && (file1 instanceof File)) ? ((File) file1)
				.lastModified()
				: 0);
		Long f2 = new Long(((file2 != null) && (file2 instanceof File)) ? ((File) file2)
				.lastModified()
				: 0);
		return f1.compareTo(f2);
	}

}
