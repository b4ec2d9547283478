/* Stand-in for the Confluence host: published when a new attachment is saved. */
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

import java.util.List;

public class AttachmentCreateEvent extends AttachmentEvent {

	public AttachmentCreateEvent(Object source, List<Attachment> attachments) {
		super(source, attachments);
	}
}
