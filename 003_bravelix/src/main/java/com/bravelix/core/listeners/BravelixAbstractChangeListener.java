package com.bravelix.core.listeners;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.attachment.AttachmentEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.label.LabelEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.util.List;

/**
 * Base of the listeners that react to changed content: turns the host's page, blog post, comment,
 * label and attachment events into calls of the hooks below, which do nothing unless overridden.
 */
public abstract class BravelixAbstractChangeListener extends BravelixEventListener {

	/**
	 * Overriding a hook is the only way to react here; the event methods below just pass events
	 * on.
	 */
	protected BravelixAbstractChangeListener(EventPublisher eventPublisher) {
		super(eventPublisher);
	}

	/** A page or blog post was created, saved, or moved to the trash. */
	protected void handlePageChanged(AbstractPage abstractPage) {
	}

	/** A comment was added, edited or removed; the page is the one it is on, or null. */
	protected void handleCommentChanged(Comment comment, AbstractPage abstractPage) {
	}

	/** A label was put on or taken off a page, attachment or space description. */
	protected void handleLabelChanged(Label label, Labelable labelable) {
	}

	/** Attachments of the content were added, changed or removed. */
	protected void handleAttachmentChanged(List<Attachment> attachments, ContentEntityObject ceo) {
	}

	@EventListener
	public void pageCreated(PageCreateEvent event) {
		handlePageChanged(event.getPage());
	}

	@EventListener
	public void pageUpdated(PageUpdateEvent event) {
		handlePageChanged(event.getPage());
	}

	/**
	 * Trashing reaches the same hook as creating and saving, so an override cannot tell them apart
	 * by the call alone.
	 */
	@EventListener
	public void pageTrashed(PageTrashedEvent event) {
		handlePageChanged(event.getPage());
	}

	@EventListener
	public void blogPostCreated(BlogPostCreateEvent event) {
		handlePageChanged(event.getBlogPost());
	}

	@EventListener
	public void blogPostUpdated(BlogPostUpdateEvent event) {
		handlePageChanged(event.getBlogPost());
	}

	@EventListener
	public void blogPostTrashed(BlogPostTrashedEvent event) {
		handlePageChanged(event.getBlogPost());
	}

	/**
	 * Listening on the base event type receives each of its kinds, whether added, edited or
	 * removed.
	 */
	@EventListener
	public void commentChanged(CommentEvent event) {
		ContentEntityObject content = event.getContent();
		// A comment on content that is not a page or blog post reaches the hook with a null page,
		// so overrides must allow for it.
		handleCommentChanged(event.getComment(), content instanceof AbstractPage ? (AbstractPage) content : null);
	}

	@EventListener
	public void labelChanged(LabelEvent event) {
		// The labelled object may be any Labelable, not only a page.
		handleLabelChanged(event.getLabel(), event.getLabelled());
	}

	@EventListener
	public void attachmentChanged(AttachmentEvent event) {
		// One event may carry several attachments, and they are passed on together as a list.
		handleAttachmentChanged(event.getAttachments(), event.getAttachedTo());
	}
}
