/* Stand-in for the Confluence host: orders attachments by file name, as the language of a locale sorts words. */
package com.atlassian.confluence.util;

import com.atlassian.confluence.pages.Attachment;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class AttachmentFileNameComparator implements Comparator<Attachment> {

	protected final Collator collator;

	public AttachmentFileNameComparator(Locale locale) {
		collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
	}

	@Override
	public int compare(Attachment a, Attachment b) {
		return collator.compare(a.getFileName(), b.getFileName());
	}
}
