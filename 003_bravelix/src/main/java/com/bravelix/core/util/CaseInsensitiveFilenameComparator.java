/*
 * Orders files by lowercased name, ignoring case, while any other object is compared by its
 * toString unchanged.
 */
package com.bravelix.core.util;

import java.io.File;
import java.util.Comparator;

public class CaseInsensitiveFilenameComparator implements Comparator {

    @Override
	public int compare(Object file1, Object file2) {
        return getName(file1).compareTo(getName(file2));
    }

    protected String getName(Object file) {
    	return (file instanceof File) ? ((File)file).getName().toLowerCase()
    			: file.toString();
    }
}
