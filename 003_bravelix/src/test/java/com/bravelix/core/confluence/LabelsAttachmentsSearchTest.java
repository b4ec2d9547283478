/*
 * Exercises the Confluence facade's label, search, attachment and space-category helpers against
 * an in-memory host that is reset before every test. Two static builders make the content: space
 * saves a space with a view permission and labels it with the given categories, and page stores a
 * titled page with a body and a creation time through the host's page manager. Each test builds
 * its own spaces and pages and then checks results that depend on order, such as newest-first
 * search hits and sorted category lists, so the creation times passed to the builders and the call
 * order matter.
 */
package com.bravelix.core.confluence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.service.SearchQueryParameters;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.util.BravelixApps;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Site;

class LabelsAttachmentsSearchTest {

	/**
	 * Resets the shared host site before each test, so spaces, pages and labels saved by one test
	 * cannot change the counts or orderings another test asserts.
	 */
	@BeforeEach
	void freshSite() {
		Site.reset();
	}

	/**
	 * The space's name is its key, and the permission's null group and user leave the view
	 * permission tied to no group or user; with no categories no space labels are added.
	 */
	static Space space(String key, String... categories) {
		Space space = new Space(key);
		space.setName(key);
		space.addPermission(new SpacePermission(SpacePermission.VIEWSPACE_PERMISSION, space, null, null));
		Confluence.getSpaceManager().saveSpace(space);
		Confluence.addSpaceLabels(Arrays.asList(categories), space);
		return space;
	}

	/**
	 * The creation time is in milliseconds, and the value returned by the page manager's store
	 * call is what the tests use as the page afterwards.
	 */
	static Page page(Space space, String title, String body, long created) {
		Page page = new Page();
		page.setSpace(space);
		page.setTitle(title);
		page.setBodyAsString(body);
		page.setCreationDate(new Date(created));
		return Site.<PageManager>component("pageManager").store(page);
	}

	@Test
	void labelStringsSyncAndInheritDownThePageTree() {
		Space space = space("DOC");
		Page parent = page(space, "Parent", "", 1);
		Page child = page(space, "Child", "", 2);
		parent.addChild(child);
		// The label text mixes case, a comma and a double space; the expected string shows it
		// lower-cased and split into three labels.
		Confluence.syncLabels(child, "News, featured  beta");
		assertEquals("news featured beta", Confluence.getLabelString(child));
		// A second sync replaces the set: news and featured are dropped, alpha is added and beta
		// stays, as the next three assertions check.
		Confluence.syncLabels(child, "beta alpha");
		assertEquals("beta alpha", Confluence.getLabelString(child));
		assertTrue(Confluence.hasLabels(child, List.of("alpha", "beta")));
		assertFalse(Confluence.hasAnyLabel(child, List.of("news", "featured")));
		// The parent gets guide and alpha, but the child already carries alpha, so only guide is
		// expected among the inherited labels.
		Confluence.addLabel("guide", parent);
		Confluence.addLabel("alpha", parent);
		assertEquals(List.of("guide"), BravelixApps.inheritedLabelsForPage(child));
		// Only the child carries beta, so filtering both pages by it keeps just the child.
		assertEquals(List.of(child), Confluence.filterByLabels(List.of(parent, child), List.of("beta")));
	}

	@Test
	void searchesFindContentOfTheSpaceNewestFirst() throws Exception {
		Space docs = space("DOCS");
		// Creation times 1000, 2000, 3000 and 4000 set the newest-first order that the search
		// results are checked against.
		Page old = page(docs, "Old", "<p>Release notes for <b>version</b> two</p>", 1000);
		Page recent = page(docs, "Recent", "<ac:structured-macro ac:name=\"zen-box\"/>", 2000);
		// This page is in the same space but gets no howto label, so it must never appear in the
		// label searches.
		page(docs, "Unlabelled", "", 3000);
		Page elsewhere = page(space("OTHER"), "Elsewhere", "Release", 4000);
		for (Page p : List.of(old, recent, elsewhere)) {
			Confluence.addLabel("howto", p);
		}
		// Limiting to the DOCS key drops the page in OTHER, and the hits come newest first: recent
		// (2000) before old (1000).
		SearchResults results = Confluence.findPagesByLabel("DOCS", List.of("howto"), 10);
		assertEquals(List.of(recent, old), results.getAll().stream().map(Confluence::getPageOrBlogPost).toList());
		// A null space key searches every space; the limit of 2 caps the returned hits while the
		// unfiltered count still reports all 3 labelled pages.
		SearchResults firstTwo = Confluence.findPagesByLabel(null, List.of("howto"), 2);
		assertEquals(2, firstTwo.size());
		assertEquals(3, firstTwo.getUnfilteredResultsCount());
		// Only the recent page's body holds a zen-box structured macro, so exactly one page is
		// found.
		assertEquals(1, Confluence.findPagesUsingMacro("zen-box").size());

		// The words are expected to match regardless of case and by prefix, VERS finding version;
		// the page in OTHER has Release but no word starting with vers and is not returned, so
		// both words must match.
		SearchQueryParameters words = new SearchQueryParameters("release VERS");
		words.setSpaceKeys(Set.of("DOCS", "OTHER"));
		results = Confluence.getSearchManager().search(new PredefinedSearchBuilder().buildSiteSearch(words, 0, 10));
		assertEquals(List.of(old), results.getAll().stream().map(Confluence::getPageOrBlogPost).toList());
	}

	@Test
	void attachmentBytesAreSavedReadBackCopiedAndRemoved() throws Exception {
		Space space = space("ATT");
		Page from = page(space, "From", "", 1);
		Page to = page(space, "To", "", 2);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encodes a 3 by 2 RGB image as PNG so the stored bytes are a real image that can be
		// decoded back to a width of 3.
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		// The size passed here is 0; the assertion below expects saving to set the file size from
		// the bytes of the stream.
		Attachment logo = new Attachment("logo.png", "image/png", 0, "the logo");
		from.addAttachment(logo);
		Confluence.getAttachmentManager().saveAttachment(logo, null, new ByteArrayInputStream(png.toByteArray()));
		Confluence.addLabel("showcase", logo);

		assertEquals(png.size(), logo.getFileSize());
		assertEquals(3, Confluence.readImageAttachment(from, "logo.png").getWidth());
		// Looking up by logo, without the extension, is expected to return the very same
		// attachment object.
		assertSame(logo, Confluence.getImageAttachment(from, "logo"));
		// The download path is built from the owning page's id and the file name.
		assertEquals("/download/attachments/" + from.getId() + "/logo.png", Confluence.attachmentDownloadPath(from, "logo.png"));
		assertEquals(1, Confluence.findAttachmentsByLabel("ATT", "showcase", 10).size());

		// Copying is expected to create a new attachment on the target page carrying both the
		// bytes and the showcase label.
		Confluence.copyAttachments(from, to);
		Attachment copy = Confluence.getAttachment(to, "logo.png");
		assertArrayEquals(png.toByteArray(), Confluence.getAttachmentManager().getAttachmentData(copy).readAllBytes());
		assertTrue(Confluence.hasLabel(copy, "showcase"));

		// After removal the original's data is gone, but the labelled copy on the other page
		// stays, so the label search still finds one attachment.
		Confluence.removeAttachment(logo);
		assertFalse(Confluence.pageHasAttachment(from, "logo.png"));
		assertNull(Confluence.getAttachmentManager().getAttachmentData(logo));
		assertEquals(1, Confluence.findAttachmentsByLabel("ATT", "showcase", 10).size());
	}

	@Test
	void spaceCategoriesSelectSpaces() {
		Space eng = space("ENG", "tech", "internal");
		// Tech differs only in case from the tech category on ENG; the assertions below treat both
		// as one category.
		Space ops = space("OPS", "Tech");
		space("HR", "people");
		assertTrue(Confluence.spaceHasCategory("ENG", "internal"));
		assertTrue(Confluence.spaceHasAnyCategory("HR", List.of("tech", "people")));
		// Spaces must carry tech and lack internal: ENG carries internal and HR lacks tech, so
		// only OPS is left.
		assertEquals(List.of(ops), Confluence.spacesWithCategories(List.of("tech"), List.of("internal")));
		// Category names are expected distinct and sorted, with tech listed once though two spaces
		// carry it.
		assertEquals(List.of("internal", "people", "tech"), Confluence.getSpaceCategoriesAsStrings());
		// A space's label string comes sorted and joined with a comma and a space, unlike the
		// space-separated string for pages.
		assertEquals("internal, tech", Confluence.getLabelString(eng));
		assertEquals(List.of(eng, ops), Confluence.getLabelManager().getSpacesWithLabel(Confluence.findLabel("tech")));
	}
}
