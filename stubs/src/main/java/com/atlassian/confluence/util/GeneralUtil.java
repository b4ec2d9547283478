/* Stand-in for the Confluence host: string helpers for HTML entities and URLs. */
package com.atlassian.confluence.util;


public class GeneralUtil {

	public static String htmlEncode(String text) {
		return HtmlUtil.htmlEncode(text);
	}

	/** True when the text holds a %-escape or a plus that decoding would change. */
	public static boolean shouldUrlDecode(String text) {
		return text != null && text.matches("(?s).*(%[0-9A-Fa-f]{2}|\\+).*");
	}

	public static String urlDecode(String text) {
		return HtmlUtil.urlDecode(text);
	}

	/** Turns the named entities &amp;, &lt;, &gt;, &quot;, &#39; and numeric ones back into characters. */
	public static String unescapeEntities(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int end = c == '&' ? text.indexOf(';', i) : -1;
			String entity = end > i + 1 && end - i < 10 ? text.substring(i + 1, end) : null;
			String replacement = entity == null ? null : switch (entity) {
				case "amp" -> "&";
				case "lt" -> "<";
				case "gt" -> ">";
				case "quot" -> "\"";
				case "apos" -> "'";
				case "nbsp" -> "\u00a0";
				default -> numericEntity(entity);
			};
			if (replacement != null) {
				out.append(replacement);
				i = end + 1;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	private static String numericEntity(String entity) {
		try {
			if (entity.startsWith("#x") || entity.startsWith("#X")) {
				return new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
			}
			if (entity.startsWith("#")) {
				return new String(Character.toChars(Integer.parseInt(entity.substring(1))));
			}
		} catch (IllegalArgumentException ex) {
			// not a number: left as it is
		}
		return null;
	}
}
