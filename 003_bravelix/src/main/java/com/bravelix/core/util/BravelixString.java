/*
 * Static helpers for text handled by the plug-in: splitting, trimming, whitespace and tag cleanup,
 * paragraph wrapping, and Base64 and properties conversion. The two-argument split is the core
 * parser. sortSplit, the comma and space variants and getProperties all build on it, so its
 * trimming, blank skipping and entity unescaping apply to each of them. isSet backs trimToNull and
 * trimToString, and fromBytes and toBytes are the two directions of Base64.
 */
package com.bravelix.core.util;

import com.atlassian.confluence.util.GeneralUtil;
import com.bravelix.core.confluence.Confluence;
import com.opensymphony.util.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.WordUtils;

public class BravelixString {
	
	public static String i18nSafe(String key) {
		return removeTags(Confluence.getText(key));
	}

	public static String chunk(String aString, int n) {
		// Divide the given string into chunks of n characters, separated by a
		// new line character.
		StringBuilder builder = new StringBuilder();
		// Each pass cuts n characters off the front, so the loop ends only for a positive n; for
		// example "abcdefg" with n 3 gives "abc\ndef\ng".
		while (aString.length() > n) {
			builder.append(aString.substring(0, n));
			builder.append("\n");
			aString = aString.substring(n);
		}
		builder.append(aString);
		return builder.toString();
	}

	public static String cleanWhitespace(String aString) {
		aString = aString.trim();
		aString = aString.replaceAll("\\s+", " ");
		StringBuffer buffer = new StringBuffer(aString.length());
		char ch;
		CharacterIterator it = new StringCharacterIterator(aString);
		// Whitespace runs are collapsed before this loop, which then puts a backslash before every
		// single or double quote, so ' say  "hi" ' becomes 'say \"hi\"'.
		for (ch = it.first(); ch != CharacterIterator.DONE; ch = it.next()) {
			if(ch =='"'| ch=='\''){
				buffer.append('\\');
			}			
			buffer.append(ch);
		}
		return buffer.toString();
	}

	public static String decodeSpecialCharacters(String aString) {
		return aString.replaceAll("&amp;", "&");
	}

	public static String decodeURL(String aString) {
		return (GeneralUtil.shouldUrlDecode(aString)) ? GeneralUtil
				.urlDecode(aString) : aString;
	}

	public static String ensureOuterParagraph(String aString,
			boolean wantsParagraph) {
		aString = aString.trim();
		// The greedy pattern matches from the first <p> to the last </p> on one line and removes
		// only that outer pair, so "<p>a</p><p>b</p>" becomes "a</p><p>b".
		aString = aString.replaceAll(
				"<[pP]>(.*)</[pP]>", "$1");
		if (wantsParagraph) {
			aString = "<p>" + aString + "</p>";
		}
		return aString;
	}

	public static String ensureStartsWith(String aString, String prefix) {
		if (aString.startsWith(prefix)) {
			return aString;
		}
		return prefix + aString;
	}

	public static boolean equal(String string1, String string2) {
		if (string1 == null) {
			return string2 == null;
		}
		return string1.equals(string2);
	}

	public static String formatProperties(Properties aProperties) {
		StringBuilder builder = new StringBuilder();
		// Output order follows the key set of Properties, which as a hash table has no fixed
		// order.
		for (Object key : aProperties.keySet()) {
			builder.append(key);
			builder.append("=");
			builder.append(aProperties.get(key));
			builder.append("\n");
		}
		return builder.toString();
	}

	public static String fromBytes(byte[] bytes) {
		return new String(Base64.encodeBase64(bytes));
	}

	public static Properties getProperties(String propertiesString) {
		Properties properties = new Properties();
		for (String line : BravelixString.split(propertiesString, "\n")) {
			// Only the first equals sign splits, so "a=b=c" gives key "a" and value "b=c"; lines
			// without one are dropped, and lines arrive trimmed and unescaped from split.
			int spot = line.indexOf("=");
			if (spot != -1) {
				properties.put(line.substring(0, spot), line
						.substring(spot + 1));
			}
		}
		return properties;
	}

	public static InputStream inputStream(String string) {
		return new ByteArrayInputStream(string.getBytes(Charset.forName("UTF-8")));
	}

	public static boolean isSet(String aString) {
		// Trimming first makes a whitespace-only string count as not set, and null is not set
		// either.
		return aString != null && TextUtils.stringSet(aString.trim());
	}

	public static String join(String a, String b) {
		BravelixList list = new BravelixList();
		list.add(a);
		list.add(b);
		return list.join();
	}

	public static String lineSeparator() {
		return System.getProperty("line.separator");
	}
	
	public static String removeOuterParagraph(String aString) {
		aString = aString.trim();
		aString = aString.replaceAll("<[pP]>(.*)</[pP]>", "$1");
		return aString;
	}

	public static String removeTags(String aString) {
		// A tag matches only when a letter directly follows the <, so text such as "a < b" is left
		// alone.
		return aString.replaceAll("<[A-Za-z]+[^>]*>", "");
	}

	public static String removeWhiteSpace(String aString) {
		return (aString == null) ? "" : aString.replaceAll("\\s", "");
	}

	public static List<String> sortSplit(String string, String separator) {
		List<String> items = split(string, separator);
		// The order ignores case, and Collections.sort is stable, so items that differ only in
		// case keep their split order.
		Collections.sort(items, String.CASE_INSENSITIVE_ORDER);
		return items;
	}

	public static BravelixList<String> split(String string) {
		return split(string, "\\s+");
	}
	
	public static BravelixList<String> split(String string, String separator) {
		BravelixList<String> list = new BravelixList<String>();
		if (!TextUtils.stringSet(string)) {
			return list;
		}
		Iterator it = new BravelixList(string.trim().split(separator)).iterator();
		while (it.hasNext()) {
			String field = (String) it.next();
			// Fields that stringSet rejects are dropped and each kept one is trimmed and
			// unescaped, so "a, ,b" split on commas gives [a, b].
			if (TextUtils.stringSet(field)) {
				list.add(GeneralUtil.unescapeEntities(field.trim()));
			}
		}
		return list;
	}

	public static BravelixList<String> splitCommaSeparated(String string) {
		return split(string, "\\s*,\\s*");
	}
	
	public static BravelixList<String> splitCommaOrSpaceSeparated(String string) {
		return split(string, "[\\s,]+");
	}

	public static String titleize(String string) {
		if (string == null) {
			return string;
		}
		Pattern pattern = Pattern.compile("([^A-Z])([A-Z])");
		Matcher matcher = pattern.matcher(string);
		StringBuffer buffer = new StringBuffer();
		// A space goes between each non-capital and the capital after it, then capitalizeFully
		// lowercases all but the first letter of each word after a space or hyphen, so
		// "myPageTitle" becomes "My Page Title".
		while (matcher.find()) {
			matcher.appendReplacement(buffer, "$1 $2");
		}
		matcher.appendTail(buffer);
		char[] delimiters = { ' ', '-' };
		return WordUtils.capitalizeFully(buffer.toString(), delimiters);
	}

	public static byte[] toBytes(String string) {
		return Base64.decodeBase64(string.getBytes());
	}

	/**
	 * @param string
	 *            Will be trimmed.
	 * @return Return <code>null</code> if <code>string</code> is not set.
	 */
	public static String trimToNull(String string) {
		return isSet(string) ? string.trim() : null;
	}

	/**
	 * @param string
	 *            Will be trimmed.
	 * @return Return the empty string ("") if string is not set.
	 */
	public static String trimToString(String string) {
		return isSet(string) ? string.trim() : "";
	}

	public static String unescape(String aString) {
		return GeneralUtil.unescapeEntities(aString);
	}
}
