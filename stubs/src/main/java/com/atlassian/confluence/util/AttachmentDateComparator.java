/* Stand-in for the Confluence host: orders attachments newest first, by their last change. */
package com.atlassian.confluence.util;

import com.atlassian.confluence.pages.Attachment;

import java.util.Comparator;

public class AttachmentDateComparator implements Comparator<Attachment> {

	@Override
	public int compare(Attachment a, Attachment b) {
		return b.getLastModificationDate().compareTo(a.getLastModificationDate());
	}
}
