package com.bravelix.themepress.extractor;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.themepress.model.PageWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/** Index the page ids of the target pages in a tree hopper */
public class TreeHopperRelationshipExtractor implements Extractor2 {

    /*
     * Name of the index field that holds the page ids of a tree hopper's targets.
     */
    public static final String TREE_HOPPER_TARGET_SEARCH_FIELD_NAME =
            "treeHopperTargetPageId";

    /**
     * If this Page has targets, then make the targets available as searchable
     * fields.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<FieldDescriptor> extractFields(Object searchable) {
        try {
            // Only pages can have tree hopper targets, so anything else gets no fields.
            if (searchable == null || !(searchable instanceof Page)) {
                return Collections.EMPTY_LIST;
            }
            PageWrapper pageWrapper = PageWrapper.get((Page) searchable);
            if (pageWrapper == null) {
                return Collections.EMPTY_LIST;
            }

            Collection<FieldDescriptor> fieldDescriptors =
                    new ArrayList<FieldDescriptor>();
            // Each target adds its own field under the same name, so a page with three targets
            // gets three values for that field. Null targets are skipped.
            for (Page target : pageWrapper.getTreeHopperTargets()) {
                if (target == null) {
                    continue;
                }
                // The id is indexed but not stored, so it can be searched on but never read back
                // from a search hit.
                FieldDescriptor fieldDescriptor =
                        new FieldDescriptor(TREE_HOPPER_TARGET_SEARCH_FIELD_NAME,
                                target.getIdAsString(),
                                FieldDescriptor.Store.NO,
                                FieldDescriptor.Index.ANALYZED);
                fieldDescriptors.add(fieldDescriptor);
            }
            return fieldDescriptors;
        }
        catch (Exception ex) {
            // Indexing must not fail for a single page, so any exception is logged at debug level
            // and the page is indexed with no target fields, the same result as a page without
            // targets.
            BravelixLog.logDebug("Unable to index tree hopper targets for: "
                    + searchable + " because: " + ex.getMessage());
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * We don't extract any text, just page relationships.
     */
    @Override
    public StringBuilder extractText(Object searchable) {
        // Returns an empty builder rather than null, so callers always get something they can
        // append to.
        return new StringBuilder(0);
    }

}
