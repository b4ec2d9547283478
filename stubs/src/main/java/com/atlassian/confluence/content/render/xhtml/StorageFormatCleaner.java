/* Stand-in for the Confluence host: makes storage format well formed and drops scripts and event handlers. */
package com.atlassian.confluence.content.render.xhtml;

import host.StorageFormat;

import java.util.ArrayList;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class StorageFormatCleaner {

	/** The input as it came when it cannot be cleaned. */
	public String cleanQuietly(String storage) {
		try {
			Document document = StorageFormat.parse(storage);
			document.select("script").remove();
			for (Element element : document.getAllElements()) {
				for (Attribute attribute : new ArrayList<>(element.attributes().asList())) {
					if (attribute.getKey().toLowerCase().startsWith("on")) {
						element.removeAttr(attribute.getKey());
					}
				}
			}
			return document.html();
		} catch (RuntimeException ex) {
			return storage;
		}
	}
}
