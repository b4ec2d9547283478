/*
 * Drops cached rich-link data for pages whose attachments change, or whose attachments gain or
 * lose the "rich-link" label. Both paths resolve the attachment's container page and pass it to
 * handlePageChanged, which clears that page's PageWrapper entry and its rich-link content cache.
 */
package com.bravelix.themepress.admin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.bravelix.core.listeners.BravelixAbstractChangeListener;
import com.bravelix.themepress.html.RichLinkContentCacheAccessor;
import com.bravelix.themepress.model.PageWrapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;

@Named
public class RichLinkUpdateListener extends BravelixAbstractChangeListener {

	@Inject
	public RichLinkUpdateListener(@ConfluenceImport EventPublisher eventPublisher) {
		super(eventPublisher);
	}

	@Override
	protected void handleAttachmentChanged(List<Attachment> attachments, ContentEntityObject ceo) {
		// Each attachment's own container is used instead of the ceo argument. Several attachments
		// on one page reset that page once per attachment.
		for (Attachment attachment : attachments) {
			ContentEntityObject container = attachment.getContainer();
			if (container instanceof AbstractPage) {
				handlePageChanged((AbstractPage) container);
			}
		}
	}

	@Override
	protected void handleLabelChanged(Label label, Labelable labelable) {
		// Only the exact "rich-link" label on an attachment matters; labels on pages or other
		// content are ignored.
		if ("rich-link".equals(label.getName()) && labelable instanceof Attachment) {
			ContentEntityObject ceo = ((Attachment) labelable).getContainer();
			if (ceo instanceof AbstractPage) {
				handlePageChanged((AbstractPage) ceo);
			}
		}
	}

	protected void handlePageChanged(AbstractPage abstractPage) {
		// The wrapper is removed before the rich-link cache entry for the same page is reset.
		PageWrapper.remove(abstractPage);
		RichLinkContentCacheAccessor.getRichLinkContentCache().reset(abstractPage);
	}

}
