/*
 * Checks that change listeners hear page, comment and label events, that page and space metadata
 * survive a JSON export and can be applied to other content, that download paths are made relative
 * to the home folder, and that label searches and favourites follow view permissions. Setup resets
 * the site and creates the DOC space, kept in the space field that every test builds on.
 */
package com.bravelix.core.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.json.jsonorg.JSONArray;
import com.bravelix.core.listeners.BravelixAbstractChangeListener;
import com.bravelix.core.util.BravelixFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ListenersMetadataFilesTest {

	Space space;

	@BeforeEach
	void freshSite() {
		host.Site.reset();
		space = Confluence.createSpace("DOC", "Docs", "About docs", false);
	}

	@Test
	void changeListenerHearsPagesCommentsAndLabelsUntilDestroyed() throws Exception {
		List<String> heard = new ArrayList<>();
		// The anonymous subclass records each callback as a string, so the list shows both which
		// events arrived and in what order.
		BravelixAbstractChangeListener listener = new BravelixAbstractChangeListener(Confluence.getEventPublisher()) {
			protected void handlePageChanged(AbstractPage page) {
				heard.add("page " + page.getTitle());
			}

			protected void handleCommentChanged(Comment comment, AbstractPage page) {
				heard.add("comment on " + page.getTitle());
			}

			protected void handleLabelChanged(Label label, Labelable labelled) {
				heard.add("label " + label.getName());
			}
		};
		// Creating and updating each fire a page change, the comment a comment change and the
		// label a label change, giving four entries in this order.
		Page page = Confluence.createPage(space, "Home", "<p>one</p>", false, null);
		Confluence.updatePage(page, "<p>two</p>", "edit", false);
		Confluence.getPageManager().addComment(page, new Comment());
		Confluence.addLabel("news", page);
		assertEquals(List.of("page Home", "page Home", "comment on Home", "label news"), heard);
		// After destroy no more events are expected, so a further update leaves the count at 4.
		listener.destroy();
		Confluence.updatePage(page, "<p>three</p>", "edit", false);
		assertEquals(4, heard.size());
	}

	@Test
	void metadataOfAPageAndASpaceIsWrittenAndAppliedElsewhere() {
		Page from = Confluence.createPage(space, "From", "", false, null);
		Page to = Confluence.createPage(space, "To", "", false, null);
		// Both keys are exported, turned into JSON text and parsed again before being applied, so
		// the copy goes through the serialised form.
		Confluence.setMetaData(from, "render-context", "true");
		Confluence.setMetaData(from, "com.bravelix.themepress.layout.page.id", "42");
		JSONArray exported = new JSONArray(BravelixDataStore.getPageMetadata(from).toString());
		BravelixDataStore.applyPageMetadata(exported, to);
		assertEquals("42", Confluence.getMetaData(to, "com.bravelix.themepress.layout.page.id"));
		assertEquals("true", Confluence.getMetaData(to, "render-context"));

		// Space settings take the same route: the DOC space's data is exported and applied to a
		// new space.
		BravelixDataStore.setString(space, "company", "Blog companion product");
		Space other = Confluence.createSpace("OTHER", "Other", "", false);
		BravelixDataStore.applySpaceMetadata(new JSONArray(BravelixDataStore.getSpaceMetadata(space).toString()), other);
		assertEquals("Blog companion product", BravelixDataStore.getString(other, "company"));
		// A null space yields null instead of failing.
		assertNull(BravelixDataStore.getString((Space) null, "company"));
	}

	@Test
	void downloadPathsAreRelativeToTheHome() throws Exception {
		// Canonical paths are compared so that symbolic links or dot segments in the home path
		// cannot make equal folders look different.
		File export = BravelixFile.getBravelixFile("export.zip");
		assertEquals(new File(Confluence.getConfluenceHome(), "bravelix").getCanonicalPath(),
				export.getParentFile().getCanonicalPath());
		assertEquals("/download/bravelix/export.zip", BravelixFile.prepareDownloadPath(export.getPath()));
		// The dot-dot segment is expected to be resolved before the home prefix is taken off,
		// giving the same download path.
		assertEquals("/download/bravelix/export.zip",
				BravelixFile.prepareDownloadPath(Confluence.getConfluenceHome() + "/temp/../bravelix/export.zip"));
	}

	@Test
	void searchesAndFavouritesHideWhatTheUserMayNotView() throws Exception {
		// Two users with no groups; only the first is put on the restriction below.
		ConfluenceUser alice = (ConfluenceUser) Confluence.createUser("alice", "Alice", "a@x", "pw", new String[0]);
		ConfluenceUser bob = (ConfluenceUser) Confluence.createUser("bob", "Bob", "b@x", "pw", new String[0]);
		Page open = Confluence.createPage(space, "Open", "", false, null);
		Page secret = Confluence.createPage(space, "Secret", "", false, null);
		Page child = Confluence.createPage(space, "Child", "", false, secret);
		for (Page page : List.of(open, secret, child)) {
			Confluence.addLabel("howto", page);
			// Each page is also made a favourite of the second user, so the favourite lists below
			// show the permission filtering.
			Confluence.getLabelManager().addLabel(page, LabelManager.favouriteLabel(bob));
		}
		// Restricting the parent page to the first user is expected to hide its child from others
		// as well, leaving the second user one of three pages.
		Confluence.syncViewPermissionsUsers(secret, List.of("alice"));
		// The true flag here gives a space the second user cannot view, as the empty list of
		// favourite spaces later shows.
		Space hidden = Confluence.createSpace("HID", "Hidden", "", true);
		Confluence.getLabelManager().addLabel(hidden.getDescription(), LabelManager.favouriteLabel(bob));

		// Searches and favourites read the current user from this thread-local, so each set call
		// changes whose view applies.
		AuthenticatedUserThreadLocal.set(alice);
		assertEquals(3, Confluence.findPagesByLabel("DOC", List.of("howto"), 10).size());
		AuthenticatedUserThreadLocal.set(bob);
		assertEquals(List.of(open), Confluence.findPagesByLabel("DOC", List.of("howto"), 10).getAll().stream()
				.map(Confluence::getPageOrBlogPost).toList());
		assertEquals(List.of(open), Confluence.favoriteContent());
		assertEquals(List.of(), Confluence.favoriteSpaces());
		// With no user set, no favourite content is returned.
		AuthenticatedUserThreadLocal.set(null);
		assertEquals(List.of(), Confluence.favoriteContent());
	}
}
