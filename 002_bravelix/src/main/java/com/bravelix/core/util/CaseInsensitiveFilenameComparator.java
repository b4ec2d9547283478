/*
 * Orders File objects by lower-cased name; other objects use their toString as is, so only files
 * compare without regard to case.
 */
package com.bravelix.core.util;

import java.io.File;
import java.util.Comparator;

@SuppressWarnings("unchecked")
public class CaseInsensitiveFilenameComparator implements Comparator {

	public int compare(Object file1, Object file2) {
		return getName(file1).compareTo(getName(file2));
	}

	protected String getName(Object file) {
		return (file instanceof File) ? ((File) file).getName().toLowerCase()
				: file.toString();
	}

}
