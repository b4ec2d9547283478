/* Stand-in for the Confluence host: called on each object a site or space import brings in; true when it changed it. */
package com.atlassian.confluence.importexport;

public interface ImportedObjectPostProcessor {

	boolean process(Object object);
}
