/*
 * Renders Confluence content to HTML for the infinite scroller. A page is rendered from its
 * excerpt, its first content block or its whole body. An attachment is rendered as the image and
 * its comment. Both methods build storage format and render it with the owning page as context,
 * returning null for content they skip.
 */
package com.bravelix.themepress.topictree.model;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.MacroParser;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;

public class InfiniteScroller {

	public static String MACRO_KEY = "infinite-scroller";

	public static String render(AbstractPage abstractPage) {
		// Pages that contain the scroller themselves are not rendered inside it
		if (MacroParser.hasMacro(abstractPage, MACRO_KEY)) {
			return null;
		}
		String storageFormat = null;
		try {
			// An excerpt macro takes precedence over a content-block macro.
			MacroDefinition macro = MacroParser.firstMacro(abstractPage, "excerpt");
			if (macro == null) {
				macro = MacroParser.firstMacro(abstractPage, "content-block");
			}
			if (macro != null) {
				storageFormat = macro.getBodyText();
			}
		} catch (XhtmlException ex) {
			BravelixLog.logError("Unable to parse blocks from " + abstractPage, ex);
			return null;
		}
		// A missing macro or one with an empty body falls back to the full page body.
		if (!BravelixString.isSet(storageFormat)) {
			storageFormat = Confluence.getBodyAsString(abstractPage);
		}
		return Confluence.render(storageFormat, abstractPage);
	}

	public static String render(Attachment attachment) {
		// Rendering needs a page context, so attachments whose container is not an AbstractPage
		// are skipped.
		if (!(attachment.getContent() instanceof AbstractPage)) {
			return null;
		}
		AbstractPage abstractPage = (AbstractPage) attachment.getContent();

		boolean isImage = BravelixFile.isImage(attachment.getFileName());
		// The file name and comment are HTML-encoded so they cannot break the markup. A non-image
		// attachment shows only its comment; with no comment, an empty string is rendered.
		String storageFormat = (isImage) ? ("<p class='infinite-attachment'>"
				+ "<ac:image><ri:attachment ri:filename=\"" + HtmlUtil.htmlEncode(attachment.getFileName())
				+ "\" /></ac:image></p>") : ("");

		String comment = attachment.getComment();
		if (BravelixString.isSet(comment)) {
			storageFormat += "<p class='infinite-attachment-comment" + ((isImage) ? " image-attachment" : "")
					+ "'>" + HtmlUtil.htmlEncode(comment) + "</p>";
		}
		return Confluence.render(storageFormat, abstractPage);
	}

}
