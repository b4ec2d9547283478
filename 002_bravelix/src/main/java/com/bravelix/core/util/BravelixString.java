/*
 * Static helpers for strings: blank checks and trimming, splitting into trimmed and
 * entity-unescaped lists, reading and writing properties text, prefix-wildcard matching, case
 * conversion, light HTML cleanup and Base64 conversion. Nothing keeps state between calls.
 * sortSplit, the comma helpers and getProperties all go through split, so they share its trimming
 * and its dropping of blank fields.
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

	/**
	 * The first character keeps its original case and the rest goes through titleize, which
	 * capitalises each word and lower-cases the letters after it before the spaces are removed:
	 * "foo bar" gives "fooBar", "Foo bar" gives "FooBar", and "fooBAR" gives "fooBar".
	 */
	public static String camelCase(String aString) {
		if (!BravelixString.isSet(aString)) {
			return "";
		}
		String firstChar = aString.substring(0, 1);
		String camelized = removeWhiteSpace(titleize(aString));
		return firstChar + camelized.substring(1);
	}

	public static String chunk(String aString, int n) {
		StringBuilder builder = new StringBuilder();
		// Cuts the text into pieces of n characters joined by newlines, with no newline after the
		// last piece: chunk("abcdefg", 3) gives "abc\ndef\ng".
		while (aString.length() > n) {
			builder.append(aString.substring(0, n));
			builder.append("\n");
			aString = aString.substring(n);
		}
		builder.append(aString);
		return builder.toString();
	}

	public static String cleanWhitespace(String aString) {

		// remove beginning and ending spaces, and replace multiple spaces with
		// one
		aString = aString.trim().replaceAll("\\s+", " ");

		StringBuffer buffer = new StringBuffer(aString.length());

		// Iterate over all the chars in aString
		CharacterIterator it = new StringCharacterIterator(aString);
		for (char c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
			if (c == '"' | c == '\'') {
				buffer.append('\\'); // escape double and single quotes in the string
			}
			buffer.append(c);
		}
		return buffer.toString();
	}

	public static String decodeSpecialCharacters(String aString) {
		// Only &amp; is decoded; other entities such as &lt; are left as they are.
		return aString.replaceAll("&amp;", "&");
	}

	public static String decodeURL(String aString) {
		return GeneralUtil.shouldUrlDecode(aString) ? GeneralUtil
				.urlDecode(aString) : aString;
	}

	public static boolean equal(String string1, String string2) {
		return string1 == null ? string2 == null : string1.equals(string2);
	}

	public static String ensureOuterParagraph(String aString,
			boolean wantsParagraph) {
		// Strips an outer p element in either case before optionally wrapping again, so an already
		// wrapped one-line string is not wrapped twice; the dot does not match line breaks, so the
		// tags stay when the paragraph spans lines.
		String trimmed = aString.trim().replaceAll("<[pP]>(.*)</[pP]>", "$1");
		return wantsParagraph ? "<p>" + trimmed + "</p>" : trimmed;
	}

	public static String ensureStartsWith(String aString, String prefix) {
		return aString.startsWith(prefix) ? aString : prefix + aString;
	}

	public static String formatProperties(Properties aProperties) {
		StringBuilder builder = new StringBuilder();
		// Writes one key=value line per entry, each ending in a newline, in the key-set order of
		// the Properties, which is neither sorted nor insertion order.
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
			// Lines come from split, so they are trimmed, entity-unescaped and blank ones dropped;
			// only the first '=' divides key from value, so "a=b=c" gives key "a" and value "b=c",
			// and lines without '=' are skipped.
			int spot = line.indexOf("=");
			if (spot != -1) {
				properties.put(line.substring(0, spot), line.substring(spot + 1));
			}
		}
		return properties;
	}

	public static InputStream inputStream(String string) {
		return new ByteArrayInputStream(string.getBytes(Charset.forName("UTF-8")));
	}

	public static boolean isSet(String aString) {
		// True only for a non-null string that still has characters after trimming, so a
		// whitespace-only string counts as unset.
		return (aString != null) && TextUtils.stringSet(aString.trim());
	}

	public static String join(String a, String b) {
		BravelixList list = new BravelixList();
		list.add(a);
		list.add(b);
		return list.join();
	}

	public static boolean matchesAnyPattern(Object aString, List<String> patterns) {
		if (!(aString instanceof String)) {
			return false;
		}
		for (String pattern : patterns) {
			// A trailing '*' turns the pattern into a prefix match, so "doc*" matches "docs" and a
			// lone "*" matches every string; any other pattern, including one with '*' elsewhere,
			// must equal the value exactly, and non-string values never match.
			if (pattern.endsWith("*")) {
				pattern = pattern.substring(0, pattern.length() - 1);
				if (((String) aString).startsWith(pattern)) {
					return true;
				} else {
					continue;
				}
			}
			if (aString.equals(pattern)) {
				return true;
			}
		}
		return false;
	}

	public static String lineSeparator() {
		return System.getProperty("line.separator");
	}

	public static String removeOuterParagraph(String aString) {
		return aString.trim().replaceAll("<[pP]>(.*)</[pP]>", "$1");
	}

	public static String removeTags(String aString) {
		return aString.replaceAll("<[A-Za-z]+[^>]*>", "");
	}

	public static String removeWhiteSpace(String aString) {
		return (aString == null) ? "" : aString.replaceAll("\\s", "");
	}

	public static List<String> sortSplit(String string, String separator) {
		List<String> items = split(string, separator);
		Collections.sort(items, String.CASE_INSENSITIVE_ORDER);
		return items;
	}

	public static List<String> split(String string) {
		return split(string, "\\s+");
	}

	public static List<String> split(String string, String separator) {
		BravelixList list = new BravelixList();
		// Null or empty input gives an empty list. The separator is a regular expression; each
		// field is trimmed and entity-unescaped and empty fields are dropped, so
		// splitCommaSeparated("a , b,,c") gives [a, b, c].
		if (!TextUtils.stringSet(string)) {
			return list;
		}
		Iterator it = new BravelixList(string.trim().split(separator)).iterator();
		while (it.hasNext()) {
			String field = (String) it.next();
			if (TextUtils.stringSet(field)) {
				list.add(GeneralUtil.unescapeEntities(field.trim()));
			}
		}
		return list;
	}

	public static BravelixList<String> splitOnFirst(String string, String separator) {
		BravelixList list = new BravelixList();
		if (!TextUtils.stringSet(string)) {
			return list;
		}
		// Unlike split, the separator is literal text and only its first occurrence counts, giving
		// at most two items; empty halves are kept, so "a:" split on ":" gives ["a", ""].
		int spot = string.indexOf(separator);
		if (spot == -1) {
			list.add(GeneralUtil.unescapeEntities(string.trim()));
		} else {
			list.add(GeneralUtil.unescapeEntities(string.substring(0, spot).trim()));
			list.add(GeneralUtil.unescapeEntities(string
					.substring(spot + separator.length()).trim()));
		}
		return list;
	}

	public static List<String> splitCommaSeparated(String string) {
		// Allow spaces around commas
		return split(string, "\\s*,\\s*");
	}

	public static List<String> splitCommaOrSpaceSeparated(String string) {
		// Split on any run of commas and whitespace
		return split(string, "[\\s,]+");
	}

	public static String titleize(String string) {
		if (string == null) {
			return string;
		}
		// Insert a space before each capital letter that follows a non-capital character
		Pattern pattern = Pattern.compile("([^A-Z])([A-Z])");
		Matcher matcher = pattern.matcher(string);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(buffer, "$1 $2");
		}
		matcher.appendTail(buffer);

		char[] delimiters = { ' ', '-' };
		// Words are split at spaces and hyphens and fully capitalised, so "fooBar-baz" becomes
		// "Foo Bar-Baz", and the letters after the first in each word are lower-cased.
		String capitalized = WordUtils.capitalizeFully(buffer.toString(),
				delimiters);
		return capitalized;
	}

	public static byte[] toBytes(String string) {
		return Base64.decodeBase64(string.getBytes());
	}

	public static String trimToNull(String string) {
		// Blank strings, whitespace-only ones included, become null; trimToString gives an empty
		// string instead.
		return BravelixString.isSet(string) ? string.trim() : null;
	}

	public static String trimToString(String string) {
		return BravelixString.isSet(string) ? string.trim() : "";
	}

	public static String unescape(String aString) {
		return GeneralUtil.unescapeEntities(aString);
	}

	public static String i18nSafe(String key) {
		return removeTags(Confluence.getText(key));
	}

}
