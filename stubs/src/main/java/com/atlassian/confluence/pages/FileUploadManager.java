/* Stand-in for the Confluence host: stores uploaded files as attachments of a page or blog post. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.AttachmentResource;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.attachment.AttachmentBatchUploadCompletedEvent;
import com.atlassian.spring.container.ContainerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;

public class FileUploadManager {

	/** A file of a name the page already has becomes the next version of that attachment. */
	public void storeResource(AttachmentResource resource, ContentEntityObject content) {
		AbstractPage page = (AbstractPage) content;
		Attachment previous = null;
		for (Attachment attachment : page.getAttachments()) {
			if (attachment.getFileName().equals(resource.getFilename())) {
				previous = attachment;
			}
		}
		Attachment attachment = new Attachment(resource.getFilename(), resource.getContentType(), 0,
				resource.getComment());
		page.addAttachment(attachment);
		AttachmentManager attachments = (AttachmentManager) ContainerManager.getComponent("attachmentManager");
		try (InputStream in = resource.getInputStream()) {
			attachments.saveAttachment(attachment, previous, in);
		} catch (IOException ex) {
			page.getAttachments().remove(attachment);
			throw new UncheckedIOException("Could not store " + resource.getFilename(), ex);
		}
		attachments.publish(new AttachmentBatchUploadCompletedEvent(this, List.of(attachment)));
	}
}
