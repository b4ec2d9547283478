/*
 * Keeps ThemePress caches in step with content changes. For comment, page, blog post, publish and
 * permission events it resolves the affected content ID and clears the page-wrapper and
 * rendered-page caches for it. A label event on a space description clears the non-theme caches
 * instead. All work runs inside the injected TransactionTemplate, which must be set before events
 * arrive.
 */
package com.bravelix.themepress.admin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRestoreEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentEvent;
import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.event.events.security.ContentPermissionEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.event.Event;
import com.atlassian.event.EventListener;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.bravelix.comalaworkflowsservice.BlogPostPublishedEvent;
import com.bravelix.comalaworkflowsservice.PagePublishedEvent;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.model.PageWrapperCache;
import com.bravelix.themepress.util.RenderedPageCache;
import com.bravelix.themepress.util.ThemePress;

public class PerformanceOptimizationListener implements EventListener {

    /**
     * Only these classes reach handleEvent; every class must be covered by a branch below to have
     * any effect.
     */
    protected static Class<?>[] HANDLED_EVENTS = {
    CommentCreateEvent.class,
	    CommentUpdateEvent.class,
	    CommentRemoveEvent.class,

	    ContentPermissionEvent.class,

	    PageCreateEvent.class,
	    PageUpdateEvent.class,
	    PageMoveEvent.class,
	    PageRestoreEvent.class,
	    PageTrashedEvent.class,

	    BlogPostCreateEvent.class,
	    BlogPostUpdateEvent.class,
	    BlogPostRestoreEvent.class,
	    BlogPostTrashedEvent.class,

	    PagePublishedEvent.class,
	    BlogPostPublishedEvent.class,

	    LabelAddEvent.class,
	    LabelRemoveEvent.class,
    };

    protected TransactionTemplate transactionTemplate;

    public TransactionTemplate getTransactionTemplate() {
	return transactionTemplate;
    }

    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
	this.transactionTemplate = transactionTemplate;
    }

    public Class<?>[] getHandledEventClasses() {
	return HANDLED_EVENTS;
    }

    public void handleEvent(final Event event) {
	// Wraps the lookup in a transaction so content objects can be loaded from events fired outside
	// one.
	getTransactionTemplate().execute(new TransactionCallback() {
	    public Object doInTransaction() {
		Long pageId = null;
		if (event instanceof CommentEvent) {
		    ContentEntityObject commentOwner = ((CommentEvent) event)
			    .getComment().getOwner();
		    // A comment without an owner leaves pageId null, so nothing is reset.
		    pageId = (commentOwner == null) ? null : commentOwner
			    .getId();
		} else if (event instanceof PageEvent) {
		    pageId = ((PageEvent) event).getPage().getId();
		} else if (event instanceof BlogPostEvent) {
		    pageId = ((BlogPostEvent) event).getBlogPost().getId();
		} else if (event instanceof PagePublishedEvent) {
		    pageId = ((PagePublishedEvent) event).getPage().getId();
		} else if (event instanceof BlogPostPublishedEvent) {
		    pageId = ((BlogPostPublishedEvent) event).getBlogPost()
			    .getId();
		} else if (event instanceof ContentPermissionEvent) {
		    ContentEntityObject contentObj = ((ContentPermissionEvent) event)
			    .getContent();
		    // A draft maps to the ID of the page it belongs to, so the real page's cache entry is
		    // cleared.
		    pageId = contentObj instanceof Draft ? ((Draft) contentObj)
			    .getPageIdAsLong() : contentObj.getId();
		} else if (event instanceof LabelEvent) {
		    // Labels on pages or blog posts leave pageId null, so they trigger no page cache reset
		    // here.
		    Object labelled = ((LabelEvent) event).getLabelled();
		    if (labelled instanceof SpaceDescription) {
			ThemePress.resetCachesNonTheme();
		    }
		}
		// Only branches that found an ID reach the per-page reset.
		if (pageId != null) {
		    resetCache(pageId.longValue());
		}
		return null;
	    }
	});
    }

    /**
     * Clears the whole page-wrapper cache when the content is an architect page, since other pages
     * may depend on it. Otherwise only the entry for that ID is removed, and content that no
     * longer resolves skips this step. The rendered-page cache is always cleared in full.
     */
    protected void resetCache(long pageId) {
	AbstractPage pageOrBlogPost = Confluence.getPageOrBlogPost(pageId);
	if (ThemePress.isArchitectPage(pageOrBlogPost)) {
	    PageWrapperCache.reset();
	} else if (pageOrBlogPost != null) {
	    PageWrapperCache.reset(pageOrBlogPost.getIdAsString());
	}
	RenderedPageCache.resetCache();
    }
}
