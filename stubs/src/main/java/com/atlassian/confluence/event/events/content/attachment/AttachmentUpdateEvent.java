/* Stand-in for the Confluence host: published when a new version of an attachment is saved. */
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

import java.util.List;

public class AttachmentUpdateEvent extends AttachmentEvent {

	public AttachmentUpdateEvent(Object source, List<Attachment> attachments) {
		super(source, attachments);
	}
}
