/*
 * Stand-in for the Confluence host: fills the in-memory site from a seed file (XML): groups, users
 * with passwords, spaces with their permissions (a key ~NAME: that user's personal space), pages in
 * a tree, blog posts, comments, labels, attachments and view or edit restrictions; the theme of the
 * site and of a space (attribute "theme") and settings in the settings store (setting elements with
 * key and value, in the site's or a space's context). seed.xml in stubs' resources is the default one.
 * A space's labels are its categories; attachments carry labels too, and an attachment's bytes
 * may come from a file beside the seed (attribute "file"); attribute "favourites" on a space, page
 * or blog post names the users who marked it a favourite; a draft element is its author's draft
 * of the page (its body).
 */
package host;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.GroupManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Seed {

	private final UserAccessor users = Site.component("userAccessor");
	private final GroupManager groups = Site.component("groupManager");
	private final SpaceManager spaces = Site.component("spaceManager");
	private final PageManager pages = Site.component("pageManager");
	private final LabelManager labels = Site.component("labelManager");
	private final AttachmentManager attachments = Site.component("attachmentManager");
	private final ContentPermissionManager restrictions = Site.component("contentPermissionManager");
	private final DraftManager drafts = Site.component("draftManager");
	private final URL seed;

	private Seed(URL seed) {
		this.seed = seed;
	}

	/** Loads the seed into the site as it is now. */
	public static void load(URL seed) throws Exception {
		Element root;
		try (InputStream in = seed.openStream()) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		Seed loader = new Seed(seed);
		for (Element element : children(root, "group")) {
			loader.groups.createGroup(element.getAttribute("name"));
		}
		for (Element element : children(root, "user")) {
			loader.user(element);
		}
		for (Element element : children(root, "space")) {
			loader.space(element);
		}
		settings(root, null);
		AuthenticatedUserThreadLocal.set(null);
	}

	private void user(Element element) throws Exception {
		ConfluenceUser user = users.createUser(element.getAttribute("name"), element.getAttribute("fullName"),
				element.getAttribute("email"), element.getAttribute("password"));
		for (String group : list(element.getAttribute("groups"))) {
			groups.addMembership(groups.createGroup(group), user);
		}
	}

	private void space(Element element) throws Exception {
		runAs(element);
		// a space whose key is "~" and a user's name is that user's personal space
		Space space = spaces.createSpace(element.getAttribute("key"), element.getAttribute("name"),
				element.getAttribute("description"), element.getAttribute("key").startsWith("~") ? SpaceType.PERSONAL : SpaceType.GLOBAL);
		for (Element permission : children(element, "permission")) {
			for (String type : list(permission.getAttribute("types"))) {
				String user = permission.getAttribute("user");
				String group = permission.getAttribute("group");
				space.addPermission(!user.isEmpty() ? SpacePermission.createUserSpacePermission(type, space, users.getUserByName(user))
						: SpacePermission.createGroupSpacePermission(type, space, group.isEmpty() ? null : group));
			}
		}
		labels(element, space.getDescription(), Label.TEAM);
		for (Element page : children(element, "page")) {
			page(page, space, null);
		}
		settings(element, space.getKey());
		for (Element blog : children(element, "blogpost")) {
			runAs(blog);
			BlogPost post = new BlogPost();
			post.setSpace(space);
			post.setTitle(blog.getAttribute("title"));
			if (!blog.getAttribute("date").isEmpty()) {
				post.setCreationDate(new SimpleDateFormat("yyyy-MM-dd").parse(blog.getAttribute("date")));
			}
			content(blog, pages.saveNewPage(post));
		}
	}

	/** The space's home page is its first page with home="true"; the others are new pages. */
	private void page(Element element, Space space, Page parent) throws Exception {
		runAs(element);
		Page page;
		if ("true".equals(element.getAttribute("home"))) {
			page = space.getHomePage();
			page.setTitle(element.getAttribute("title"));
		} else {
			page = new Page();
			page.setSpace(space);
			page.setTitle(element.getAttribute("title"));
			if (parent != null) {
				parent.addChild(page);
			}
			pages.saveNewPage(page);
		}
		content(element, page);
		for (Element child : children(element, "page")) {
			page(child, space, page);
		}
	}

	private void content(Element element, AbstractPage page) throws Exception {
		for (Element body : children(element, "body")) {
			page.setBodyAsString(body.getTextContent().trim());
		}
		labels(element, page, Label.GLOBAL);
		for (Element restriction : children(element, "restriction")) {
			List<ContentPermission> named = new ArrayList<>();
			for (String user : list(restriction.getAttribute("users"))) {
				named.add(ContentPermission.createUserPermission(restriction.getAttribute("type"), user));
			}
			for (String group : list(restriction.getAttribute("groups"))) {
				named.add(ContentPermission.createGroupPermission(restriction.getAttribute("type"), group));
			}
			restrictions.setContentPermissions(page, restriction.getAttribute("type"), named);
		}
		for (Element file : children(element, "attachment")) {
			byte[] bytes = file.getAttribute("file").isEmpty() ? file.getTextContent().trim().getBytes(StandardCharsets.UTF_8)
					: readFile(file.getAttribute("file"));
			Attachment attachment = new Attachment(file.getAttribute("name"), file.getAttribute("contentType"), bytes.length,
					file.getAttribute("comment"));
			page.addAttachment(attachment);
			attachments.saveAttachment(attachment, null, new ByteArrayInputStream(bytes));
			labels(file, attachment, Label.GLOBAL);
		}
		for (Element edit : children(element, "draft")) {
			runAs(edit);
			drafts.createDraftForPage(page, AuthenticatedUserThreadLocal.get().getName()).setBodyAsString(edit.getTextContent().trim());
		}
		for (Element text : children(element, "comment")) {
			runAs(text);
			Comment comment = new Comment();
			comment.setBodyAsString(text.getTextContent().trim());
			comment.setCreator(AuthenticatedUserThreadLocal.get());
			pages.addComment(page, comment);
		}
		runAs(element);
	}

	/** The labels (in the namespace) that the element names, and the favourite label of each user it names. */
	private void labels(Element element, Labelable labelled, String namespace) {
		for (String label : list(element.getAttribute("labels"))) {
			labels.addLabel(labelled, new Label(label, namespace));
		}
		for (String user : list(element.getAttribute("favourites"))) {
			labels.addLabel(labelled, LabelManager.favouriteLabel(users.getUserByName(user)));
		}
	}

	/** The bytes of a file beside the seed. */
	private byte[] readFile(String name) throws Exception {
		try (InputStream in = new URL(seed, name).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The element's theme and setting children, for the space (null: the site). */
	private static void settings(Element element, String spaceKey) {
		ThemeManager themes = Site.component("themeManager");
		if (!element.getAttribute("theme").isEmpty()) {
			if (spaceKey == null) {
				themes.setGlobalThemeKey(element.getAttribute("theme"));
			} else {
				themes.setSpaceThemeKey(spaceKey, element.getAttribute("theme"));
			}
		}
		BandanaManager bandana = Site.component("bandanaManager");
		for (Element setting : children(element, "setting")) {
			bandana.setValue(new ConfluenceBandanaContext(spaceKey), setting.getAttribute("key"), setting.getAttribute("value"));
		}
	}

	/** Content is made as its author (attribute "author"; "admin" when none is named). */
	private void runAs(Element element) {
		String author = element.getAttribute("author");
		AuthenticatedUserThreadLocal.set(users.getUserByName(author.isEmpty() ? "admin" : author));
	}

	static List<Element> children(Element parent, String name) {
		List<Element> found = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).getTagName().equals(name)) {
				found.add((Element) node);
			}
		}
		return found;
	}

	static List<String> list(String commaSeparated) {
		List<String> items = new ArrayList<>();
		for (String item : commaSeparated.split(",")) {
			if (!item.isBlank()) {
				items.add(item.trim());
			}
		}
		return items;
	}
}
