package com.bravelix.core.confluence;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.SpaceLabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.filter.SubsetResultFilter;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.LabelQuery;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.atlassian.confluence.search.v2.searchfilter.ContentPermissionsSearchFilter;
import com.atlassian.confluence.search.v2.searchfilter.SpacePermissionsSearchFilter;
import com.atlassian.confluence.search.v2.sort.CreatedSort;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.event.api.EventPublisher;
import com.bravelix.core.util.BravelixString;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * The plug-in's one way into the host: static calls over the host's managers, which it finds by
 * their bean names.
 */
public class Confluence {

	protected static Object component(String beanName) {
		return ContainerManager.getComponent(beanName);
	}

	public static PageManager getPageManager() {
		return (PageManager) component("pageManager");
	}

	public static SpaceManager getSpaceManager() {
		return (SpaceManager) component("spaceManager");
	}

	public static I18NBean getI18NBean() {
		return (I18NBean) component("i18NBean");
	}

	public static EventPublisher getEventPublisher() {
		return (EventPublisher) component("eventPublisher");
	}

	// ===== pages, blog posts, versions, drafts, comments =====

	// ===== spaces =====

	// ===== users, groups, permissions =====

	// ===== labels =====
	public static LabelManager getLabelManager() {
		return (LabelManager) component("labelManager");
	}

	public static SpaceLabelManager getSpaceLabelManager() {
		return (SpaceLabelManager) component("spaceLabelManager");
	}

	public static void addLabel(String labelName, ContentEntityObject content) {
		getLabelManager().addLabel(content, new Label(labelName));
	}

	/** Space labels are the space's categories: team labels on its description. */
	public static void addSpaceLabels(List<String> labelNames, Space space) {
		for (String name : labelNames) {
			getLabelManager().addLabel(space.getDescription(), new Label(name, Label.TEAM));
		}
	}

	/** The names of the content's global labels, in the order they were added. */
	public static List<String> getLabelNames(ContentEntityObject content) {
		List<String> names = new ArrayList<String>();
		if (content != null) {
			for (Label label : content.getLabels()) {
				if (Label.GLOBAL.equals(label.getNamespace())) {
					names.add(label.getName());
				}
			}
		}
		return names;
	}

	/** The content's label names, separated by spaces; "" for none. */
	public static String getLabelString(ContentEntityObject content) {
		return String.join(" ", getLabelNames(content));
	}

	/** The space's categories, separated by commas. */
	public static String getLabelString(Space space) {
		List<String> names = new ArrayList<String>();
		for (Label label : getSpaceLabelManager().getTeamLabelsOnSpace(space.getKey())) {
			names.add(label.getName());
		}
		return String.join(", ", names);
	}

	/**
	 * Gives the content exactly the labels of the string (names separated by spaces or commas):
	 * missing ones are added, others removed.
	 */
	public static void syncLabels(ContentEntityObject content, String labelString) {
		List<Label> wanted = new ArrayList<Label>();
		for (String name : BravelixString.splitCommaOrSpaceSeparated(labelString)) {
			wanted.add(new Label(name));
		}
		for (Label label : new ArrayList<Label>(content.getLabels())) {
			if (Label.GLOBAL.equals(label.getNamespace()) && !wanted.contains(label)) {
				getLabelManager().removeLabel(content, label);
			}
		}
		for (Label label : wanted) {
			getLabelManager().addLabel(content, label);
		}
	}

	public static boolean hasLabel(ContentEntityObject content, String labelName) {
		return content != null && BravelixString.isSet(labelName) && content.getLabels().contains(new Label(labelName));
	}

	public static boolean hasLabels(ContentEntityObject content) {
		return !getLabelNames(content).isEmpty();
	}

	/** True when the content carries every one of the labels. */
	public static boolean hasLabels(ContentEntityObject content, List<String> labelNames) {
		for (String name : labelNames) {
			if (!hasLabel(content, name)) {
				return false;
			}
		}
		return true;
	}

	public static boolean hasAnyLabel(ContentEntityObject content, List<String> labelNames) {
		for (String name : labelNames) {
			if (hasLabel(content, name)) {
				return true;
			}
		}
		return false;
	}

	/** The pages carrying at least one of the labels, in their order; all of them when no label is given. */
	public static List<AbstractPage> filterByLabels(List<AbstractPage> pages, List<String> labelNames) {
		List<AbstractPage> kept = new ArrayList<AbstractPage>();
		for (AbstractPage page : pages) {
			if (labelNames.isEmpty() || hasAnyLabel(page, labelNames)) {
				kept.add(page);
			}
		}
		return kept;
	}

	/**
	 * The label of that name, looked for first among space categories (team labels), then among
	 * global labels; null when nothing carries such a label.
	 */
	public static Label findLabel(String labelName) {
		if (!BravelixString.isSet(labelName)) {
			return null;
		}
		Label team = getLabelManager().getLabel(new Label(labelName, Label.TEAM));
		return team != null ? team : getLabelManager().getLabel(labelName);
	}

	/** The current pages and blog posts of the space (of every space for none) with any of the labels. */
	public static List<AbstractPage> searchPagesByLabel(String spaceKey, List<Label> labels) {
		Space space = BravelixString.isSet(spaceKey) ? getSpaceManager().getSpace(spaceKey) : null;
		List<AbstractPage> found = new ArrayList<AbstractPage>();
		if (BravelixString.isSet(spaceKey) && space == null) {
			return found;
		}
		for (AbstractPage page : getPageManager().getCurrent(AbstractPage.class, space)) {
			if (!Collections.disjoint(page.getLabels(), labels)) {
				found.add(page);
			}
		}
		return found;
	}

	public static boolean spaceHasCategory(String spaceKey, String category) {
		return BravelixString.isSet(category)
				&& getSpaceLabelManager().getTeamLabelsOnSpace(spaceKey).contains(new Label(category, Label.TEAM));
	}

	public static boolean spaceHasAnyCategory(String spaceKey, List<String> categories) {
		for (String category : categories) {
			if (spaceHasCategory(spaceKey, category)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The spaces with at least one of the categories and none of the excluded ones (given as
	 * names), by name.
	 */
	public static List<Space> spacesWithCategories(List<String> categories, List<?> excludedCategories) {
		List<Space> spaces = new ArrayList<Space>();
		for (Space space : getSpaceManager().getAllSpaces()) {
			boolean excluded = false;
			for (Object excludedCategory : excludedCategories) {
				excluded |= spaceHasCategory(space.getKey(), String.valueOf(excludedCategory));
			}
			if (!excluded && spaceHasAnyCategory(space.getKey(), categories)) {
				spaces.add(space);
			}
		}
		return spaces;
	}

	/** Every category that some space has, sorted. */
	public static List<String> getSpaceCategoriesAsStrings() {
		Set<String> categories = new TreeSet<String>();
		for (Space space : getSpaceManager().getAllSpaces()) {
			for (Label label : getSpaceLabelManager().getTeamLabelsOnSpace(space.getKey())) {
				categories.add(label.getName());
			}
		}
		return new ArrayList<String>(categories);
	}

	// ===== attachments, images =====
	public static AttachmentManager getAttachmentManager() {
		return (AttachmentManager) component("attachmentManager");
	}

	public static FileUploadManager getFileUploadManager() {
		return (FileUploadManager) component("fileUploadManager");
	}

	/** The page's attachments, in the order they were added; none for no page. */
	public static List<Attachment> getAttachments(AbstractPage page) {
		List<Attachment> attachments = new ArrayList<Attachment>();
		if (page != null) {
			for (Attachment attachment : page.getAttachments()) {
				if (!attachment.isDeleted()) {
					attachments.add(attachment);
				}
			}
		}
		return attachments;
	}

	/** The page's attachment of that file name, or null. */
	public static Attachment getAttachment(AbstractPage page, String fileName) {
		for (Attachment attachment : getAttachments(page)) {
			if (attachment.getFileName().equals(fileName)) {
				return attachment;
			}
		}
		return null;
	}

	public static boolean pageHasAttachment(AbstractPage page, String fileName) {
		return getAttachment(page, fileName) != null;
	}

	/** An image is an attachment whose media type is image/..., or, with none, whose file name ends as one. */
	public static List<Attachment> getImageAttachments(AbstractPage page) {
		List<Attachment> images = new ArrayList<Attachment>();
		for (Attachment attachment : getAttachments(page)) {
			String mediaType = attachment.getMediaType();
			if (mediaType != null ? mediaType.startsWith("image/")
					: attachment.getFileName().toLowerCase().matches(".*\\.(png|jpe?g|gif|svg|bmp|webp)")) {
				images.add(attachment);
			}
		}
		return images;
	}

	public static List<String> getImageAttachmentNames(AbstractPage page) {
		List<String> names = new ArrayList<String>();
		for (Attachment attachment : getImageAttachments(page)) {
			names.add(attachment.getFileName());
		}
		return names;
	}

	/** The page's image of that file name, or of that name without its extension; null if none. */
	public static Attachment getImageAttachment(AbstractPage page, String name) {
		for (Attachment image : getImageAttachments(page)) {
			String fileName = image.getFileName();
			int dot = fileName.lastIndexOf('.');
			if (fileName.equals(name) || (dot > 0 && fileName.substring(0, dot).equals(name))) {
				return image;
			}
		}
		return null;
	}

	/** The image in the attachment's bytes, or null when there are none or they hold no image. */
	public static BufferedImage readImageAttachment(Attachment attachment) {
		InputStream data = attachment == null ? null : getAttachmentManager().getAttachmentData(attachment);
		if (data == null) {
			return null;
		}
		try (InputStream in = data) {
			return ImageIO.read(in);
		} catch (IOException ex) {
			return null;
		}
	}

	public static BufferedImage readImageAttachment(AbstractPage page, String fileName) {
		return readImageAttachment(getAttachment(page, fileName));
	}

	public static void removeAttachment(Attachment attachment) {
		getAttachmentManager().removeAttachmentFromServer(attachment);
	}

	/** Copies each attachment of one page, bytes, comment and labels, onto another. */
	public static void copyAttachments(AbstractPage from, AbstractPage to) {
		for (Attachment attachment : getAttachments(from)) {
			Attachment copy = new Attachment(attachment.getFileName(), attachment.getMediaType(),
					attachment.getFileSize(), attachment.getComment());
			to.addAttachment(copy);
			InputStream data = getAttachmentManager().getAttachmentData(attachment);
			try (InputStream in = data == null ? new ByteArrayInputStream(new byte[0]) : data) {
				getAttachmentManager().saveAttachment(copy, null, in);
			} catch (IOException ex) {
				throw new UncheckedIOException("Could not copy " + attachment, ex);
			}
			for (Label label : attachment.getLabels()) {
				getLabelManager().addLabel(copy, label);
			}
		}
	}

	/** The attachment's comment; "" for none. */
	public static String getComment(Attachment attachment) {
		return attachment.getComment() == null ? "" : attachment.getComment();
	}

	public static void setComment(Attachment attachment, String comment) {
		attachment.setComment(comment);
	}

	/** The path under the context path at which the host serves the attachment; null for none. */
	public static String attachmentDownloadPath(Attachment attachment) {
		return attachment == null ? null : attachment.getDownloadPath();
	}

	/** The download path of the page's attachment of that name; null when the page has none such. */
	public static String attachmentDownloadPath(AbstractPage page, String fileName) {
		return attachmentDownloadPath(getAttachment(page, fileName));
	}

	/** The host serves an image's thumbnail under /download/thumbnails/ instead of /download/attachments/. */
	public static String attachmentImageThumbnailDownloadPath(String downloadPath) {
		return downloadPath == null ? null : downloadPath.replaceFirst("^/download/attachments/", "/download/thumbnails/");
	}

	/** The path (under the context path) of the attachment's page showing the attachment in its preview. */
	public static String getAttachmentPreviewURL(Attachment attachment) {
		ContentEntityObject page = attachment.getContainer();
		String pagePath = page.getUrlPath();
		return pagePath + (pagePath.contains("?") ? "&" : "?") + "preview="
				+ URLEncoder.encode("/" + page.getId() + "/" + attachment.getId() + "/" + attachment.getFileName(),
						StandardCharsets.UTF_8);
	}

	/** The download path of the space's logo: the home page's "space-logo" image, or the host's default logo. */
	public static String getSpaceLogo(Space space) {
		Attachment logo = getImageAttachment(space.getHomePage(), "space-logo");
		return logo != null ? attachmentDownloadPath(logo) : "/images/logo/default-space-logo.svg";
	}

	// ===== search =====
	public static SearchManager getSearchManager() {
		return (SearchManager) component("searchManager");
	}

	/** The page or blog post that the search result stands for; null for other content. */
	public static AbstractPage getPageOrBlogPost(SearchResult result) {
		String handle = String.valueOf(result.getHandle());
		return getPageManager().getAbstractPage(Long.parseLong(handle.substring(handle.lastIndexOf('-') + 1)));
	}

	/** The attachments of the space with the label, newest first, at most max of them. */
	public static SearchResults findAttachmentsByLabel(String spaceKey, String labelName, int max) {
		return search(new BooleanQuery(Arrays.asList(new LabelQuery(labelName),
				new ContentTypeQuery(Arrays.asList(ContentTypeEnum.ATTACHMENT)),
				new InSpaceQuery(Collections.singleton(spaceKey))), null, null), CreatedSort.DESCENDING, max);
	}

	/**
	 * The pages and blog posts with every one of the labels, in the space (in every space when none
	 * is given), newest first, at most max of them.
	 */
	public static SearchResults findPagesByLabel(String spaceKey, List<String> labelNames, int max) {
		List<SearchQuery> must = new ArrayList<SearchQuery>();
		for (String name : labelNames) {
			must.add(new LabelQuery(name));
		}
		must.add(new ContentTypeQuery(Arrays.asList(ContentTypeEnum.PAGE, ContentTypeEnum.BLOG)));
		if (BravelixString.isSet(spaceKey)) {
			must.add(new InSpaceQuery(Collections.singleton(spaceKey)));
		}
		return search(new BooleanQuery(must, null, null), CreatedSort.DESCENDING, max);
	}

	/** The pages and blog posts whose bodies use the macro, most recently changed first. */
	public static SearchResults findPagesUsingMacro(String macroKey) {
		return search(new BooleanQuery(Arrays.asList(new MacroUsageQuery(macroKey),
				new ContentTypeQuery(Arrays.asList(ContentTypeEnum.PAGE, ContentTypeEnum.BLOG))), null, null), null, -1);
	}

	/** The host's search reads the content as it is stored, so there is never a queue to wait for. */
	public static void flushIndexQueue(boolean waitForCompletion) {
	}

	protected static SearchResults search(SearchQuery query, SearchSort sort, int max) {
		SearchFilter filter = ContentPermissionsSearchFilter.getInstance().and(SpacePermissionsSearchFilter.getInstance());
		try {
			return getSearchManager().search(new ContentSearch(query, sort, filter, new SubsetResultFilter(0, max)));
		} catch (InvalidSearchException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	// ===== rendering, storage format, macros, velocity =====

	// ===== request, URLs, cookies =====

	// ===== site, system, plug-ins, service accessors =====

	// ===== i18n, time, locale =====

	/**
	 * A key with no text, or a host with no message bundles, gives the key itself.
	 */
	public static String getText(String key) {
		I18NBean i18n = getI18NBean();
		return i18n == null ? key : i18n.getText(key);
	}

	public static String getText(String key, Object[] args) {
		I18NBean i18n = getI18NBean();
		return i18n == null ? key : i18n.getText(key, args);
	}

	// ===== end =====
}
