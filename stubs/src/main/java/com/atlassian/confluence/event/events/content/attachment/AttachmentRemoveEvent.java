/* Stand-in for the Confluence host: published when an attachment is removed. */
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

import java.util.List;

public class AttachmentRemoveEvent extends AttachmentEvent {

	public AttachmentRemoveEvent(Object source, List<Attachment> attachments) {
		super(source, attachments);
	}
}
