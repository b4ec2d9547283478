/* Stand-in for the Confluence host: HTML and URL encoding. */
package com.atlassian.confluence.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HtmlUtil {

	public static String htmlEncode(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&' -> out.append("&amp;");
				case '<' -> out.append("&lt;");
				case '>' -> out.append("&gt;");
				case '"' -> out.append("&quot;");
				case '\'' -> out.append("&#39;");
				default -> out.append(c);
			}
		}
		return out.toString();
	}

	public static String urlDecode(String text) {
		return text == null ? null : URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	public static String urlEncode(String text) {
		return text == null ? null : URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
