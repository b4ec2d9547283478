/*
 * Saves pages and blog posts through the edit actions, either one content-block at a time by
 * blockId or as the whole body, and checks how stale saves are handled. A stale save of another
 * block is merged. A stale save of the same block returns the whole page with a diff, which is
 * then resubmitted. Each save goes through edit(), which posts as admin.
 */
package com.bravelix.themepress.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.HostTest;
import com.bravelix.core.confluence.Confluence;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.jupiter.api.Test;

/** The page and blog post editors on a single block (blockId) and on the whole page. */
class BlockEditTest extends HostTest {

	@Test
	void withoutABlockTheWholePageIsEditedAndAConflictOnABlockIsResolvedOnTheWholePage() throws Exception {
		// "Layout Demo" holds a content-layout with blocks, and also comment and creation info
		// that the form shows.
		long id = Confluence.getPage("DOC", "Layout Demo").getId();
		String form = get("/pages/editpage.action?pageId=" + id, "admin:admin").body();
		assertTrue(form.contains("Left block.") && form.contains("Comments: ") && form.contains("Created "), form);
		// The first save of block-1 from version 1 creates version 2.
		assertEquals(302, edit("doeditpage", id, "blockId=block-1&originalVersion=1", "<p>By two.</p>").statusCode());
		// a stale save of the same block: the whole page comes back with a diff, and no blockId
		HttpResponse<String> conflict = edit("doeditpage", id, "blockId=block-1&originalVersion=1", "<p>By one.</p>");
		assertTrue(conflict.body().contains("class=\"diff\""));
		// The conflict form no longer names the block, so resubmitting it saves the whole page.
		assertFalse(conflict.body().contains("name=\"blockId\""));
		// DOTALL lets the match span line breaks inside the textarea.
		Matcher content = Pattern.compile("<textarea name=\"wysiwygContent\">(.*)</textarea>", Pattern.DOTALL).matcher(conflict.body());
		assertTrue(content.find());
		assertEquals(302, edit("doeditpage", id, "originalVersion=1&conflictingVersion=2",
				StringEscapeUtils.unescapeHtml(content.group(1))).statusCode());
		String body = Confluence.getPage("DOC", "Layout Demo").getBodyAsString();
		// The resubmitted whole page keeps this edit ("By one.") and the creation info around the
		// blocks.
		assertTrue(body.contains("By one.") && body.contains("Created "), body);
		// Splitting on the macro name yields one more piece than there are matches, so 2 pieces
		// mean exactly one content-layout, which is not duplicated by saving the whole page.
		assertEquals(1, body.split("ac:name=\"content-layout\"").length - 1, body);
	}

	@Test
	void aStaleSaveOfAnotherBlockOfABlogPostIsMerged() throws Exception {
		// A template for one content-block macro; the two %s slots are filled with the block id
		// and its paragraph text.
		String block = "<ac:structured-macro ac:name=\"content-block\"><ac:parameter ac:name=\"id\">%s</ac:parameter>"
				+ "<ac:rich-text-body><p>%s</p></ac:rich-text-body></ac:structured-macro>";
		// The post is built from blocks "a" and "b" and is created at version 1.
		long id = Confluence.createBlogPost(Confluence.getSpace("DOC"), "Two Blocks",
				String.format(block, "a", "First.") + String.format(block, "b", "Second."), null).getId();
		// Block b is saved first, which makes version 2.
		assertEquals(302, edit("doeditblogpost", id, "blockId=b&originalVersion=1", "<p>Second, edited.</p>").statusCode());
		// Block a still claims version 1. Because it touches another block, it is merged with b's
		// edit instead of conflicting.
		assertEquals(302, edit("doeditblogpost", id, "blockId=a&originalVersion=1", "<p>First, edited.</p>").statusCode());
		String body = Confluence.getPageOrBlogPost(id).getBodyAsString();
		assertTrue(body.contains("First, edited.") && body.contains("Second, edited."), body);
	}

	/**
	 * Posts as admin to the named edit action (doeditpage or doeditblogpost), with extra form
	 * fields followed by the URL-encoded content.
	 */
	private static HttpResponse<String> edit(String action, long id, String fields, String content) throws Exception {
		return send("POST", "/pages/" + action + ".action", "admin:admin", "pageId=" + id + "&" + fields
				+ "&wysiwygContent=" + URLEncoder.encode(content, StandardCharsets.UTF_8));
	}
}
