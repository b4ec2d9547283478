/*
 * Stand-in for the Confluence host: compares the text blocks (paragraphs, headings, list items,
 * cells, preformatted text) of two bodies and shows them as HTML, removed blocks in del and added
 * blocks in ins.
 */
package com.atlassian.confluence.diff;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.util.HtmlUtil;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

import host.StorageFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jsoup.nodes.Element;

public class HtmlDiffer implements Differ {

	private static final Set<String> BLOCKS = Set.of("p", "h1", "h2", "h3", "h4", "h5", "h6", "li", "td", "th", "pre",
			"blockquote", "ac:plain-text-body");

	@Override
	public String diff(ContentEntityObject left, ContentEntityObject right) throws DiffException {
		if (left == null || right == null) {
			throw new DiffException("Nothing to compare with: " + left + ", " + right);
		}
		List<String> before = blocks(left.getBodyAsString());
		List<String> after = blocks(right.getBodyAsString());
		StringBuilder out = new StringBuilder("<div class=\"diff\">");
		int shown = 0;
		for (AbstractDelta<String> delta : DiffUtils.diff(before, after).getDeltas()) {
			for (; shown < delta.getSource().getPosition(); shown++) {
				out.append("<p>").append(HtmlUtil.htmlEncode(before.get(shown))).append("</p>");
			}
			for (String removed : delta.getSource().getLines()) {
				out.append("<p class=\"diff-block-removed\"><del>").append(HtmlUtil.htmlEncode(removed)).append("</del></p>");
			}
			for (String added : delta.getTarget().getLines()) {
				out.append("<p class=\"diff-block-added\"><ins>").append(HtmlUtil.htmlEncode(added)).append("</ins></p>");
			}
			shown += delta.getSource().size();
		}
		for (; shown < before.size(); shown++) {
			out.append("<p>").append(HtmlUtil.htmlEncode(before.get(shown))).append("</p>");
		}
		return out.append("</div>").toString();
	}

	/** The text of each block that holds no other block, in document order. */
	private static List<String> blocks(String storage) {
		List<String> blocks = new ArrayList<>();
		for (Element element : StorageFormat.parse(storage).getAllElements()) {
			if (BLOCKS.contains(element.tagName())
					&& element.getAllElements().stream().skip(1).noneMatch(e -> BLOCKS.contains(e.tagName()))) {
				blocks.add(element.text());
			}
		}
		return blocks;
	}
}
