/*
 * Stand-in for the Confluence host: keeps the bytes of each attachment in memory, by attachment id;
 * the attachment itself lives in the content store ("pageManager") and in its page's list.
 */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.event.events.content.attachment.AttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentRemoveEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentUpdateEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.spring.container.ContainerManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentManager {

	protected final Map<Long, byte[]> data = new ConcurrentHashMap<>();

	/**
	 * Stores the attachment and reads its bytes. An attachment that replaces a previous version, or
	 * another attachment of the same name on its page, becomes the next version of it; the other one
	 * leaves the page and stays as a historical version.
	 */
	public void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream content)
			throws IOException {
		byte[] bytes = content.readAllBytes();
		Attachment replaced = previousVersion;
		if (attachment.getContainer() instanceof AbstractPage) {
			List<Attachment> siblings = ((AbstractPage) attachment.getContainer()).getAttachments();
			for (Attachment other : List.copyOf(siblings)) {
				if (other != attachment && other.getFileName().equals(attachment.getFileName())) {
					siblings.remove(other);
					other.setOriginalVersion(attachment);
					replaced = replaced == null ? other : replaced;
				}
			}
		}
		if (replaced != null) {
			attachment.setVersion(replaced.getVersion() + 1);
		}
		attachment.setFileSize(bytes.length);
		attachment.setLastModificationDate(new Date());
		((PageManager) ContainerManager.getComponent("pageManager")).store(attachment);
		data.put(attachment.getId(), bytes);
		publish(replaced == null ? new AttachmentCreateEvent(this, List.of(attachment))
				: new AttachmentUpdateEvent(this, List.of(attachment)));
	}

	/** The bytes of the attachment, or null when none were saved. */
	public InputStream getAttachmentData(Attachment attachment) {
		byte[] bytes = data.get(attachment.getId());
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}

	/** Takes the attachment off its page, marks it deleted and drops its bytes. */
	public void removeAttachmentFromServer(Attachment attachment) {
		// Confluence deletes the attachment and its versions for good here. This stub only marks
		// it deleted and leaves it in the content store.
		if (attachment.getContainer() instanceof AbstractPage) {
			((AbstractPage) attachment.getContainer()).getAttachments().remove(attachment);
		}
		attachment.setContentStatus(Attachment.DELETED);
		data.remove(attachment.getId());
		publish(new AttachmentRemoveEvent(this, List.of(attachment)));
	}

	protected void publish(Object event) {
		EventPublisher publisher = (EventPublisher) ContainerManager.getComponent("eventPublisher");
		if (publisher != null) {
			publisher.publish(event);
		}
	}
}
