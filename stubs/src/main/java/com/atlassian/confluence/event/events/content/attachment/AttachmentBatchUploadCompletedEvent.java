/* Stand-in for the Confluence host: published when the files of one upload are all stored. */
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

import java.util.List;

public class AttachmentBatchUploadCompletedEvent extends AttachmentEvent {

	public AttachmentBatchUploadCompletedEvent(Object source, List<Attachment> attachments) {
		super(source, attachments);
	}
}
