/* Stand-in for the Confluence host: a plug-in part that adds fields and text to the index entry of content. */
package com.atlassian.confluence.plugins.index.api;

import java.util.Collection;

public interface Extractor2 {

	StringBuilder extractText(Object searchable);

	Collection<FieldDescriptor> extractFields(Object searchable);
}
