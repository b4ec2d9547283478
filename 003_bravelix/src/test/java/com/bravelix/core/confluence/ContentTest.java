package com.bravelix.core.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.event.api.EventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ContentTest {

	/**
	 * Filled by pageEvent with each published event, in arrival order.
	 */
	final List<Object> events = new ArrayList<>();
	Space space;

	@BeforeEach
	void freshSite() {
		// The reset comes before registration and before creating the space, so each test starts
		// on an empty site with only DOC in it.
		host.Site.reset();
		Confluence.getEventPublisher().register(this);
		space = Confluence.createSpace("DOC", "Docs", "About docs", false);
	}

	@EventListener
	public void pageEvent(Object event) {
		events.add(event);
	}

	@Test
	void pagesAreFoundBySpaceAndTitleAndChildrenKeepTheirOrder() {
		// Creating the space already gave it a home page, so the space starts with one page.
		Page home = Confluence.getSpaceHomePage("DOC");
		assertTrue(Confluence.isHomePage(home));
		assertEquals("About docs", Confluence.getSpaceDescription("DOC"));
		Page zeta = Confluence.createPage(space, "Zeta", "<p>z</p>", false, home);
		Page alpha = Confluence.createPage(space, "Alpha", "<p>a</p>", false, home);
		Page leaf = Confluence.createPage(space, "Leaf", "", false, alpha);

		assertSame(alpha, Confluence.getPage("DOC", "Alpha"));
		// The part before the colon picks the space, and the anchor after the hash does not stop
		// the title lookup.
		assertSame(zeta, Confluence.getPageFromSpaceKeyAndTitle("DOC:Zeta#top"));
		assertNull(Confluence.getPage("DOC", "Missing"));
		// Children come back sorted by title, so Alpha precedes Zeta even though Zeta was created
		// first.
		assertEquals(Arrays.asList(alpha, zeta), home.getChildren());
		// Ancestors run from the root down and leave out the page itself.
		assertEquals(Arrays.asList(home, alpha), Confluence.getAncestors(leaf.getIdAsString()));
		assertEquals(Arrays.asList(leaf.getId()), Confluence.getPageManager().getDescendantIds(alpha));
		// Four pages in the space: the home page, Zeta, Alpha and Leaf.
		assertEquals(4, Confluence.getPageCount(space));
		assertEquals("DOC", Confluence.getSpaceKeyFromPage(leaf.getIdAsString()));
		assertTrue(events.stream().anyMatch(e -> e instanceof PageCreateEvent && ((PageCreateEvent) e).getPage() == leaf));
		// A second page with an existing title in the same space is refused.
		assertThrows(IllegalArgumentException.class, () -> Confluence.createPage(space, "Alpha", "", false, null));
		// The existing page is returned and the new body is ignored.
		assertSame(alpha, Confluence.getOrCreatePage(space, "Alpha", "other", false));
	}

	@Test
	void savingKeepsTheOldVersionAsHistory() {
		Page page = Confluence.createPage(space, "Guide", "<p>one</p>", false, null);
		Confluence.setMetaData(page, "layout", "wide");
		Confluence.savePageWithoutPermissionCheck(page, "<p>two</p>", "second", false);
		Confluence.savePageTitle(page, "User Guide");

		// Creation is version 1, the body save makes 2 and the title save makes 3.
		assertEquals(3, page.getVersion());
		assertSame(page, Confluence.getPage("DOC", "User Guide"));
		assertNull(Confluence.getPage("DOC", "Guide"));
		AbstractPage second = Confluence.getPreviousVersion(page);
		AbstractPage first = Confluence.getPageVersion(page, 1);
		assertEquals("<p>two</p>", Confluence.getBodyAsString(second));
		// Version 2 already has the new body but still the old title, because the rename came in
		// version 3.
		assertEquals("Guide", Confluence.getTitle(second));
		assertEquals("<p>one</p>", Confluence.getBodyAsString(first));
		assertTrue(Confluence.isHistorical(first) && !Confluence.isHistorical(page));
		assertSame(page, Confluence.getCurrent(first));
		assertSame(second, Confluence.getNextVersion(first));
		assertNull(Confluence.getNextVersion(page));
		assertEquals("wide", Confluence.getMetaData(first.getLatestVersion(), "layout"));
		// One update event for each of the two saves; creation publishes none of this type.
		assertEquals(2, events.stream().filter(e -> e instanceof PageUpdateEvent).count());
	}

	@Test
	void blogPostsFollowEachOtherByDate() {
		// Posts are created out of date order, so ordering must come from their dates, not
		// creation order.
		BlogPost march = post("March", 2024, Calendar.MARCH, 3);
		BlogPost january = post("January", 2024, Calendar.JANUARY, 10);
		BlogPost february = post("February", 2024, Calendar.FEBRUARY, 20);

		assertSame(march, Confluence.findLatestBlogPost("DOC"));
		assertSame(february, Confluence.findPreviousBlogPost(march));
		assertSame(march, Confluence.findNextBlogPost(february));
		assertNull(Confluence.findPreviousBlogPost(january));
		assertNull(Confluence.findNextBlogPost(march));
		Calendar endOfFebruary = date(2024, Calendar.FEBRUARY, 29);
		// 2024 is a leap year, so 29 February exists; the latest post before that date is
		// February's.
		assertSame(february, Confluence.findPreviousBlogPost("DOC", endOfFebruary.getTime()));
		assertSame(january, Confluence.getBlogPost("DOC", "January", date(2024, Calendar.JANUARY, 10).getTime()));
		// Lookup by title also needs the post's day, so a different date finds nothing.
		assertNull(Confluence.getBlogPost("DOC", "January", endOfFebruary.getTime()));
		assertEquals(Arrays.asList(february),
				Confluence.getPageManager().getBlogPosts("DOC", endOfFebruary, Calendar.MONTH));
	}

	@Test
	void draftsBelongToTheirPageUserAndSpace() {
		Page page = Confluence.createPage(space, "Draft me", "<p>v1</p>", false, null);
		Draft draft = Confluence.getDraftManager().createDraftForPage(page, "ann");
		draft.setBodyAsString("<p>v2</p>");
		Confluence.getDraftManager().saveDraft(draft);

		assertSame(draft, Confluence.getDraftManager().findDraft(page.getIdAsString(), "ann", "page", "DOC"));
		assertNull(Confluence.getDraftManager().findDraft(page.getIdAsString(), "bob", "page", "DOC"));
		assertEquals(1, Confluence.getDraftDao().getAllDraftsForSpace("DOC").size());
		// Saving the draft leaves the page body unchanged.
		assertEquals("<p>v1</p>", Confluence.getBodyAsString(page));
		Confluence.getDraftManager().removeDraftById(draft.getId());
		assertFalse(Confluence.getDraftDao().findAll().contains(draft));
	}

	BlogPost post(String title, int year, int month, int day) {
		return Confluence.createBlogPost(space, title, "", date(year, month, day));
	}

	static Calendar date(int year, int month, int day) {
		Calendar date = Calendar.getInstance();
		// Clearing first drops the current time, seconds and milliseconds, so two calls with the
		// same day give equal instants at noon in the default time zone.
		date.clear();
		date.set(year, month, day, 12, 0);
		return date;
	}
}
