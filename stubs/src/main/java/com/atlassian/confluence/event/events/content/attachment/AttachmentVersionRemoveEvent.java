/* Stand-in for the Confluence host: published when an old version of an attachment is removed. */
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

import java.util.List;

public class AttachmentVersionRemoveEvent extends AttachmentEvent {

	public AttachmentVersionRemoveEvent(Object source, List<Attachment> attachments) {
		super(source, attachments);
	}
}
