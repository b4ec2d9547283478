/*
 * Unit tests for the static core utilities, with no site set up. They call the helpers directly
 * and compare concrete results: colour tables in both directions, generated ids, string splitting
 * and cleaning, lenient number and boolean parsing, list and map helpers, and period-end dates.
 */
package com.bravelix.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

class CoreUtilTest {

	@Test
	void colourNamesAndValuesConvertBothWays() {
		assertEquals("#FF6347", BravelixColor.getNamedColorsToRGB().get("tomato"));
		// Name lookup is case-sensitive; only lower-case names are keys.
		assertNull(BravelixColor.getNamedColorsToRGB().get("Tomato"));
		assertEquals("tomato", BravelixColor.getRgbColorsToName().get("#FF6347"));
		// #808080 has two names, and the reverse table keeps only one of them, so either is
		// accepted.
		String grey = BravelixColor.getRgbColorsToName().get("#808080");
		assertTrue(grey.equals("gray") || grey.equals("grey"));
	}

	@Test
	void safeIdsNeverRepeatAndGlobalOnesCarryThePage() {
		// Two calls with the same prefix give different ids.
		assertNotEquals(SafeId.safeId("a"), SafeId.safeId("a"));
		AbstractPage page = new Page();
		page.setId(4711);
		// A global id is the prefix, the page id and a dash, followed by more characters.
		assertTrue(SafeId.globalSafeId("block-", page).startsWith("block-4711-"));
		assertTrue(SafeId.globalSafeId().matches("[0-9]+"));
	}

	@Test
	void stringsSplitTrimUnescapeAndEscape() {
		// Entities are decoded, items are trimmed and empty items are dropped: " a&amp;b , ,c "
		// gives [a&b, c].
		assertEquals(Arrays.asList("a&b", "c"), BravelixString.splitCommaSeparated(" a&amp;b , ,c "));
		// null gives an empty list, not an exception.
		assertTrue(BravelixString.split(null).isEmpty());
		// A capital starts a new word and every word is capitalised, while the hyphen stays as it
		// is.
		assertEquals("Foo Bar-Baz", BravelixString.titleize("fooBar-baz"));
		// The edges are trimmed, the run "\n\t " becomes one space, and both kinds of quote gain a
		// backslash.
		assertEquals("say \\\"hi\\' now", BravelixString.cleanWhitespace("  say \"hi'\n\t now "));
		assertEquals("bold</b>", BravelixString.removeTags("<b class=\"x\">bold</b>"));
		// Only the first '=' splits a line, so "a=b=c" gives a the value "b=c".
		assertEquals("b=c", BravelixString.getProperties("a=b=c\nnoequals").getProperty("a"));
		// A string of only spaces counts as not set.
		assertFalse(BravelixString.isSet("  "));
		// The string is cut every 3 characters into lines, and the last line keeps the 1 left
		// over.
		assertEquals("abc\ndef\ng", BravelixString.chunk("abcdefg", 3));
	}

	@Test
	void numbersAndBooleansReadLeadingValuesAndDefaults() {
		// Leading spaces are skipped and digits read up to the unit; text before the digits gives
		// 0.
		assertEquals(12, BravelixNumber.parseInteger(" 12px"));
		assertEquals(0, BravelixNumber.parseInteger("px12"));
		assertEquals(-1.5f, BravelixNumber.parseFloat("-1.5em"));
		assertEquals(0, BravelixNumber.integerValue(null));
		// "ON" counts as true despite its case. An empty value takes the default, but "maybe" is
		// false even with a true default.
		assertTrue(BravelixBoolean.booleanValue("ON"));
		assertTrue(BravelixBoolean.booleanValue("", true));
		assertFalse(BravelixBoolean.booleanValue("maybe", true));
		assertEquals("25px", BravelixUISupport.addPixelString("20px", 5));
	}

	@Test
	void listsJoinChunkAndWalk() {
		// join skips the empty string and null.
		BravelixList list = new BravelixList(new Object[] { "a", "", null, "b", "c" });
		assertEquals("a,b,c", list.join(","));
		// 5 items in chunks of 2 make 3 chunks: 2, 2 and 1.
		assertEquals(3, new BravelixList(new Object[] { 1, 2, 3, 4, 5 }).chunk(2).size());
		assertEquals("c", list.after("b"));
		// The last element has no successor, so after returns null.
		assertNull(list.after("c"));
		BravelixMap map = new BravelixMap();
		map.put("x", "2");
		map.put("y", "1");
		// Keys come back ordered by their values: y (1) before x (2).
		List<?> keys = map.getKeysSortedByValues();
		assertEquals(Arrays.asList("y", "x"), keys);
	}

	@Test
	void datesParseAndCloseTheirPeriods() throws ParseException {
		// The month argument is 1-based: 2 gives Calendar.MONTH 1. A given day ends at 23 hours.
		Calendar endOfDay = BravelixDate.getPeriodEnd(2024, 2, 28);
		assertEquals(1, endOfDay.get(Calendar.MONTH));
		assertEquals(28, endOfDay.get(Calendar.DAY_OF_MONTH));
		assertEquals(23, endOfDay.get(Calendar.HOUR_OF_DAY));
		// Day 0 closes the whole month; February of the leap year 2024 ends on the 29th.
		Calendar endOfMonth = BravelixDate.getPeriodEnd(2024, 2, 0);
		assertEquals(29, endOfMonth.get(Calendar.DAY_OF_MONTH));
		Calendar parsed = BravelixDate.parseCalendar("2024-03-05");
		assertEquals(5, parsed.get(Calendar.DAY_OF_MONTH));
		assertThrows(ParseException.class, () -> BravelixDate.parseCalendar("not a date"));
		// parseCalendar throws on bad text, while parseDate returns the given default, here null.
		assertNull(BravelixDate.parseDate("yyyy-MM-dd", "x", null));
	}
}
