/*
 * Stand-in for the Confluence host: the site search. There is no separate index: each search looks at the
 * current pages, blog posts, comments and attachments in the content store ("pageManager"), keeps those its
 * query matches and its filter accepts, orders them (by default the most recently changed first) and returns
 * the slice asked for. Every hit carries all of its fields, whichever were asked for.
 */
package com.atlassian.confluence.search.v2;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.search.v2.filter.SubsetResultFilter;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.spring.container.ContainerManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchManager {

	/** The index holds only the latest version of content, so the indexed version is the latest. */
	public enum EntityVersionPolicy {
		INDEXED_VERSION
	}

	protected final List<Extractor2> extractors = new CopyOnWriteArrayList<>();

	/** The plug-ins' extractors add fields to each piece of content's index entry. */
	public void registerExtractor(Extractor2 extractor) {
		extractors.add(extractor);
	}

	/** The values that the extractors give the content under that field name, as the index would hold them. */
	public List<String> indexedValues(ContentEntityObject content, String fieldName) {
		List<String> values = new ArrayList<>();
		for (Extractor2 extractor : extractors) {
			for (FieldDescriptor field : extractor.extractFields(content)) {
				if (field.isIndexed() && field.getName().equals(fieldName)) {
					values.add(field.getValue());
				}
			}
		}
		return values;
	}

	public SearchResults search(ISearch search) throws InvalidSearchException {
		return search(search, SearchFieldNames.withDefaultValues());
	}

	public SearchResults search(ISearch search, Set<String> fieldsToFetch) throws InvalidSearchException {
		if (search == null || search.getQuery() == null) {
			throw new InvalidSearchException("A search needs a query");
		}
		List<ContentEntityObject> found = new ArrayList<>();
		// The store is read at each search, so saved changes show at once; Confluence's index
		// takes them in from a queue, so there they show a little later.
		for (ContentEntityObject content : pageManager().getAllContent()) {
			if (isSearchable(content) && search.getQuery().matches(content)
					&& (search.getSearchFilter() == null || search.getSearchFilter().accepts(content))) {
				found.add(content);
			}
		}
		found.sort(search.getSort() != null ? search.getSort()
				: (a, b) -> b.getLastModificationDate().compareTo(a.getLastModificationDate()));
		SubsetResultFilter subset = search.getResultFilter();
		int from = subset == null ? 0 : Math.min(subset.getStartOffset(), found.size());
		int to = subset == null || subset.getMaxResults() < 0 ? found.size()
				: (int) Math.min(found.size(), (long) from + subset.getMaxResults());
		List<SearchResult> hits = new ArrayList<>();
		for (ContentEntityObject content : found.subList(from, to)) {
			hits.add(new Hit(content));
		}
		return new Results(hits, found.size());
	}

	/** The content of the results that is still in the store. */
	public List<Searchable> convertToEntities(SearchResults results, EntityVersionPolicy policy) {
		List<Searchable> entities = new ArrayList<>();
		for (SearchResult result : results) {
			String handle = String.valueOf(result.getHandle());
			ContentEntityObject content = pageManager().getById(Long.parseLong(handle.substring(handle.lastIndexOf('-') + 1)));
			if (content != null) {
				entities.add(content);
			}
		}
		return entities;
	}

	/** The space of a page or blog post, or of the page that an attachment or comment belongs to. */
	public static Space spaceOf(ContentEntityObject content) {
		ContentEntityObject container = container(content);
		return container instanceof AbstractPage ? ((AbstractPage) container).getSpace() : null;
	}

	protected static ContentEntityObject container(ContentEntityObject content) {
		if (content instanceof Attachment) {
			return ((Attachment) content).getContainer();
		}
		return content instanceof Comment ? ((Comment) content).getContainer() : content;
	}

	/** Current pages, blog posts, comments and attachments, of pages that are current too. */
	protected static boolean isSearchable(ContentEntityObject content) {
		ContentEntityObject container = container(content);
		return (content instanceof AbstractPage || content instanceof Attachment || content instanceof Comment)
				&& content.isLatestVersion() && content.isCurrent() && container != null && container.isCurrent();
	}

	protected static PageManager pageManager() {
		return (PageManager) ContainerManager.getComponent("pageManager");
	}

	protected static class Hit implements SearchResult {

		protected final ContentEntityObject content;

		protected Hit(ContentEntityObject content) {
			this.content = content;
		}

		@Override
		public Object getHandle() {
			return content.getClass().getName() + "-" + content.getId();
		}

		@Override
		public String getDisplayTitle() {
			return content.getDisplayTitle();
		}

		@Override
		public String getUrlPath() {
			return content.getUrlPath();
		}

		@Override
		public String getSpaceKey() {
			Space space = spaceOf(content);
			return space == null ? null : space.getKey();
		}

		@Override
		public String getSpaceName() {
			Space space = spaceOf(content);
			return space == null ? null : space.getName();
		}

		@Override
		public Date getCreationDate() {
			return content.getCreationDate();
		}

		@Override
		public ConfluenceUser getCreatorUser() {
			return content.getCreator();
		}

		@Override
		public Map<String, String> getExtraFields() {
			Map<String, String> fields = new HashMap<>();
			ContentEntityObject container = container(content);
			if (container != content) {
				fields.put("containingContentId", container.getIdAsString());
			}
			return fields;
		}
	}

	protected static class Results implements SearchResults {

		protected final List<SearchResult> hits;
		protected final int unfilteredCount;

		protected Results(List<SearchResult> hits, int unfilteredCount) {
			this.hits = hits;
			this.unfilteredCount = unfilteredCount;
		}

		@Override
		public Iterator<SearchResult> iterator() {
			return hits.iterator();
		}

		@Override
		public List<SearchResult> getAll() {
			return hits;
		}

		@Override
		public int size() {
			return hits.size();
		}

		@Override
		public int getUnfilteredResultsCount() {
			return unfilteredCount;
		}
	}
}
