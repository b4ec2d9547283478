/*
 * Stand-in for the Confluence host: content whose text holds every word of the query, each as the start of
 * a word, in any case. The text is the title and the body with its tags stripped (an attachment: its file
 * name and comment).
 */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.jsoup.Jsoup;

public class TextQuery implements SearchQuery {

	protected final List<String> words;

	public TextQuery(String text) {
		words = words(text);
		if (words.isEmpty()) {
			throw new IllegalArgumentException("No words to search for in \"" + text + "\"");
		}
	}

	protected static List<String> words(String text) {
		return Arrays.stream(String.valueOf(text).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
				.filter(word -> !word.isEmpty()).toList();
	}

	@Override
	public boolean matches(ContentEntityObject content) {
		String text = content instanceof Attachment
				? ((Attachment) content).getFileName() + " " + Objects.toString(((Attachment) content).getComment(), "")
				: content.getTitle() + " " + Jsoup.parse(content.getBodyAsString()).text();
		List<String> found = words(text);
		return words.stream().allMatch(word -> found.stream().anyMatch(f -> f.startsWith(word)));
	}
}
