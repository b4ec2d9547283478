/* Stand-in for the Confluence host: something happened to attachments of one page or blog post. */
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Attachment;

import java.util.List;

public abstract class AttachmentEvent extends ConfluenceEvent {

	protected final List<Attachment> attachments;

	protected AttachmentEvent(Object source, List<Attachment> attachments) {
		super(source);
		this.attachments = attachments;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	/** The page or blog post the attachments belong to. */
	public ContentEntityObject getAttachedTo() {
		return attachments.isEmpty() ? null : attachments.get(0).getContainer();
	}
}
