/*
 * Listens for Confluence content events (attachment, comment, label, like, content permission,
 * page and blog post changes, plus publish events from the workflow service) and for each one
 * calls InstantPageCache.reset with the id of the page or blog post it concerns. Each handler
 * passes either the whole event or its page to one of the overloaded reset methods. The
 * event-typed overloads pull out the content the event refers to and only go on when it is an
 * AbstractPage, and the page overload skips null. The injected EventPublisher is handed to the
 * BravelixEventListener superclass.
 */
package com.bravelix.themepress.cache;

import com.atlassian.confluence.event.events.content.attachment.AttachmentBatchUploadCompletedEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentRemoveEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentUpdateEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentVersionRemoveEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentEvent;
import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.event.events.like.AbstractLikeEvent;
import com.atlassian.confluence.event.events.like.LikeCreatedEvent;
import com.atlassian.confluence.event.events.like.LikeRemovedEvent;
import com.atlassian.confluence.event.events.security.ContentPermissionEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.bravelix.core.comalaworkflowsservice.BlogPostPublishedEvent;
import com.bravelix.core.comalaworkflowsservice.PagePublishedEvent;
import com.bravelix.core.listeners.BravelixEventListener;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Delete any cached page related to this event
 */
@Named
public class InstantPageCacheResetListener extends BravelixEventListener {

	// initialization ....................................................................

	@Inject
	public InstantPageCacheResetListener(
		@ConfluenceImport EventPublisher eventPublisher) {
		super(eventPublisher);
	}

	// Confluence events ...................................................................

	@EventListener
	public void attachmentBatchUploadCompletedEvent(
		AttachmentBatchUploadCompletedEvent event) {

		// Resolves to the AttachmentEvent overload, so a finished batch upload only resets the
		// cache when the attachments belong to a page or blog post.
		reset(event);
	}

	@EventListener
	public void attachmentCreateEvent(AttachmentCreateEvent event) {
		reset(event);
	}

	@EventListener
	public void attachmentRemoveEvent(AttachmentRemoveEvent event) {
		reset(event);
	}

	@EventListener
	public void attachmentUpdateEvent(AttachmentUpdateEvent event) {
		reset(event);
	}

	@EventListener
	public void attachmentVersionRemoveEvent(
		AttachmentVersionRemoveEvent event) {

		reset(event);
	}

	@EventListener
	public void blogPostPublishedEvent(BlogPostPublishedEvent event) {
		// Workflow publish events carry the blog post itself, so no type check is needed; a null
		// post is ignored by reset(AbstractPage).
		reset(event.getBlogPost());
	}

	@EventListener
	public void blogPostTrashedEvent(BlogPostTrashedEvent event) {
		reset(event.getBlogPost());
	}

	@EventListener
	public void blogPostUpdateEvent(BlogPostUpdateEvent event) {
		reset(event.getBlogPost());
	}

	@EventListener
	public void commentCreateEvent(CommentCreateEvent event) {
		// Comment events go through the CommentEvent overload, which resets the commented page,
		// not the comment itself.
		reset(event);
	}

	@EventListener
	public void commentRemoveEvent(CommentRemoveEvent event) {
		reset(event);
	}

	@EventListener
	public void commentUpdateEvent(CommentUpdateEvent event) {
		reset(event);
	}

	@EventListener
	public void contentPermissionEvent(ContentPermissionEvent event) {
		// Permission changes alter what a viewer may see, so the page's cached HTML is reset as
		// for an edit.
		reset(event);
	}

	@EventListener
	public void labelAddEvent(LabelAddEvent event) {
		reset(event);
	}

	@EventListener
	public void labelRemoveEvent(LabelRemoveEvent event) {
		reset(event);
	}

	@EventListener
	public void likeCreatedEvent(LikeCreatedEvent event) {
		// Likes appear in the cached page's likes section, so adding or removing one resets the
		// liked page.
		reset(event);
	}

	@EventListener
	public void likeRemovedEvent(LikeRemovedEvent event) {
		reset(event);
	}

	@EventListener
	public void pagePublishedEvent(PagePublishedEvent event) {
		// Same handling as blogPostPublishedEvent, using the page the workflow service reports as
		// published.
		reset(event.getPage());
	}

	@EventListener
	public void pageTrashedEvent(PageTrashedEvent event) {
		reset(event.getPage());
	}

	@EventListener
	public void pageUpdateEvent(PageUpdateEvent event) {
		reset(event.getPage());
	}

	// implementation ...................................................................

	protected void reset(AbstractPage abstractPage) {
		// Guards the getters used by the page and blog post handlers, which can hand over null;
		// without it getId would throw inside the listener.
		if (abstractPage != null) {
			// Only the numeric content id reaches the cache, so every entry for that page is
			// covered by one call.
			InstantPageCache.reset(abstractPage.getId());
		}
	}

	protected void reset(AttachmentEvent event) {
		// instanceof is false for null as well as for other owners, so attachments on non-page
		// content leave the cache alone.
		if (event.getAttachedTo() instanceof AbstractPage) {
			reset((AbstractPage) event.getAttachedTo());
		}
	}

	protected void reset(LabelEvent event) {
		// Labels can sit on other kinds of content, and only those on a page or blog post touch
		// the cache.
		if (event.getLabelled() instanceof AbstractPage) {
			reset((AbstractPage) event.getLabelled());
		}
	}

	protected void reset(AbstractLikeEvent event) {
		// A like on content that is not an AbstractPage does nothing.
		if (event.getContent() instanceof AbstractPage) {
			reset((AbstractPage) event.getContent());
		}
	}

	protected void reset(CommentEvent event) {
		// getContent is the content the comment belongs to; comments elsewhere are skipped.
		if (event.getContent() instanceof AbstractPage) {
			reset((AbstractPage) event.getContent());
		}
	}

	protected void reset(ContentPermissionEvent event) {
		// Only permission changes on pages or blog posts reset anything.
		if (event.getContent() instanceof AbstractPage) {
			reset((AbstractPage) event.getContent());
		}
	}

}
