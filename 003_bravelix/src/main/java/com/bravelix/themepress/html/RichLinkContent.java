/*
 * Builds serializable link previews (title, description, image, thumbnail, site logo, labels),
 * either from Confluence pages, attachments, comments, spaces and users through the static get
 * overloads, or from an external page's meta tags through wget. Previews looked up by URL or page
 * go through the shared RichLinkContentCache, reached statically via RichLinkContentCacheAccessor.
 * The render overloads put a preview and a thumbnail flag into a Velocity context and render the
 * rich-link template. Confluence objects sit in transient fields, while their ids or keys sit in
 * ordinary fields so a deserialized preview can still find its source page.
 */
package com.bravelix.themepress.html;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.bravelix.core.confluence.BravelixVelocityContext;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.model.PageWrapper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Document;

public class RichLinkContent implements Serializable
	{
	private static final long serialVersionUID = 1L;

	/**
	 * Velocity template that every render overload renders.
	 */
	public static final String RICH_LINK_TEMPLATE =
			"/theme-press/templates/rich-link.vm";

	/**
	 * Rich information for links in content.
	 */
	protected String url;
	protected String title;
	protected String description;
	protected String image;
	protected String imageThumbnail;
	protected String siteLogo;
	protected List<String> labels;
	protected String spaceKey; // populated only for Space
	protected long pageId; // populated only for AbstractPage
	protected long commentId; // populated only for Comment
	protected String username; // populated only for ConfluenceUser

	/**
	 * Transient; not serialized with the cached content.
	 */
	protected transient AbstractPage abstractPage;
	protected transient Space space;
	protected transient Comment comment;
	protected transient ConfluenceUser user;

	/**
	 * Base constructor: labels stay null, the ids stay 0 and every transient object stays null;
	 * wget uses it directly for external pages.
	 */
	protected RichLinkContent(
			String url,
			String title,
			String description,
			String image,
			String imageThumbnail,
			String siteLogo)
		{
		this.url = url;
		this.title = title;
		this.description = description;
		this.image = image;
		this.imageThumbnail = imageThumbnail;
		this.siteLogo = siteLogo;
		}

	protected RichLinkContent(
			String url,
			String title,
			String description,
			String image,
			String imageThumbnail,
			String siteLogo,
			List<String> labels,
			AbstractPage abstractPage)
		{
		this(url, title, description, image, imageThumbnail, siteLogo);
		this.labels = labels;
		// Accepts null and then stores page id 0.
		setAbstractPage(abstractPage);
		}

	protected RichLinkContent(
			String url,
			String title,
			String description,
			String image,
			String imageThumbnail,
			String siteLogo,
			Comment comment)
		{
		this(url, title, description, image, imageThumbnail, siteLogo);
		// setComment dereferences the comment, so it must not be null; the space and user
		// constructors below have the same precondition.
		setComment(comment);
		}

	protected RichLinkContent(
			String url,
			String title,
			String description,
			String image,
			String imageThumbnail,
			String siteLogo,
			Space space)
		{
		this(url, title, description, image, imageThumbnail, siteLogo);
		setSpace(space);
		}

	protected RichLinkContent(
			String url,
			String title,
			String description,
			String image,
			String imageThumbnail,
			String siteLogo,
			ConfluenceUser user)
		{
		this(url, title, description, image, imageThumbnail, siteLogo);
		setUser(user);
		}

	/**
	 * The title comes from the page wrapper's meta property and falls back to the Confluence title
	 * when that is not set; labels include inherited ones and there is never a site logo.
	 */
	public static RichLinkContent get(AbstractPage abstractPage)
		{
		PageWrapper wrapper = PageWrapper.get(abstractPage);
		String title = wrapper.metaPropertyTitle();

		if(!BravelixString.isSet(title))
			{
			title = Confluence.getTitle(abstractPage);
			}
		return new RichLinkContent(
				Confluence.getPageURL(abstractPage), title,
				wrapper.metaPropertyDescription(),
				wrapper.metaPropertyImage(), wrapper.metaPropertyImageThumbnail(),
				null,
				wrapper.getLabelsIncludingInherited(), abstractPage);
		}

	/**
	 * The link points at the attachment preview, the description reads like "type (size
	 * mediaType)", and the thumbnail path is derived from the download path used as the image.
	 */
	public static RichLinkContent get(Attachment attachment)
		{
		AbstractPage abstractPage = Confluence.getPage(attachment);
		PageWrapper.get(abstractPage);
		String downloadPath =
				Confluence.attachmentDownloadPath(attachment);
		return new RichLinkContent(
				Confluence.getAttachmentPreviewURL(attachment),
				Confluence.getTitle(attachment),
				attachment.getNiceType() + " ("
						+ attachment.getNiceFileSize() + " "
						+ attachment.getMediaType() + ")",
				downloadPath,
				Confluence.attachmentImageThumbnailDownloadPath(
						downloadPath),
				null,
				Confluence.getLabelNames(attachment),
				abstractPage);
		}

	/**
	 * Title and description are the comment's display title and body, while the image and
	 * thumbnail come from the wrapper of the page holding the comment; labels stay null.
	 */
	public static RichLinkContent get(Comment comment)
		{
		AbstractPage abstractPage = Confluence.getPage(comment);
		PageWrapper wrapper = PageWrapper.get(abstractPage);
		String title = wrapper.metaPropertyTitle();

		if(!BravelixString.isSet(title))
			{
			title = Confluence.getTitle(abstractPage);
			}
		return new RichLinkContent(
				Confluence.getUrlPath(comment),
				comment.getDisplayTitle(),
				comment.getBodyAsString(),
				wrapper.metaPropertyImage(), wrapper.metaPropertyImageThumbnail(),
				null,
				comment);
		}

	/**
	 * Spaces get no thumbnail, so imagePath always falls back to the space logo.
	 */
	public static RichLinkContent get(Space space)
		{
		return new RichLinkContent(
				Confluence.getSpaceURL(space),
				Confluence.getTitle(space),
				Confluence.getSpaceDescription(space.getKey()),
				Confluence.getSpaceLogo(space),
				null,
				null,
				space);
		}

	/**
	 * The user's full name is the title and the email is the description.
	 */
	public static RichLinkContent get(ConfluenceUser user)
		{
		return new RichLinkContent(
				Confluence.getUrlPath(user),
				user.getFullName(),
				user.getEmail(),
				Confluence.getUserLogo(user),
				null,
				null,
				user);
		}

	/**
	 * Get a rich link through the cache.
	 */
	public static RichLinkContent get(String url)
		{
		// Goes through the cache, so a URL that resolves to a Confluence page is checked for read
		// permission and may yield null.
		return RichLinkContentCacheAccessor.getRichLinkContentCache().getRichLinkContent(url);
		}

	public static String render(AbstractPage abstractPage)
		{
		return render(abstractPage, false);
		}

	public static String render(
			AbstractPage abstractPage,
			boolean ignoreThumbnails)
		{
		// The cache returns null when the current user cannot read the page, and the template then
		// receives a null richLinkContent.
		return render(
				RichLinkContentCacheAccessor.getRichLinkContentCache().getRichLinkContent(abstractPage),
				ignoreThumbnails);
		}

	public static String render(Attachment attachment)
		{
		// Attachment previews bypass the cache and are rebuilt on every call.
		return render(get(attachment));
		}

	public static String render(
			Attachment attachment,
			boolean ignoreThumbnails)
		{
		return render(get(attachment), ignoreThumbnails);
		}

	public static String render(RichLinkContent richLinkContent)
		{
		return render(richLinkContent, false);
		}

	public static String render(
			RichLinkContent richLinkContent,
			boolean ignoreThumbnails)
		{
		Map<String, Object> velocityContext =
				BravelixVelocityContext.getDefaultVelocityContext();
		velocityContext.put("ignoreThumbnails", ignoreThumbnails);
		velocityContext.put("richLinkContent", richLinkContent);
		return Confluence.getRenderedVelocityTemplate(
				RICH_LINK_TEMPLATE, velocityContext);
		}

	public static String render(String url)
		{
		return render(url, false);
		}

	public static String render(String url, boolean ignoreThumbnails)
		{
		return render(get(url), ignoreThumbnails);
		}

	public static void resetCache()
		{
		// The accessor's static field stays null until Spring injects the cache, and until then
		// there is nothing to clear.
		if(RichLinkContentCacheAccessor.getRichLinkContentCache() != null)
			{
			RichLinkContentCacheAccessor.getRichLinkContentCache().reset();
			}
		}

	/**
	 * Fetches and parses the page at the URL and reads its preview fields from the meta names
	 * passed, falling back to the text of the title element when no title meta is set.
	 */
	public static RichLinkContent wget(String url)
		{
		Document document = BravelixHTML.getDocument(url);
		String title = BravelixHTML.getMeta(document, "twitter:title", "og:title", "title");
		if(!BravelixString.isSet(title))
			{
			title = BravelixHTML.getText(document, "title");
			}
		String description = BravelixHTML.getMeta(document, "twitter:description", "og:description", "description");
		String image = BravelixHTML.getMeta(document, "twitter:image", "og:image", "image");
		String siteLogo = BravelixHTML.getValue(document, "link[rel~=icon]", "href");
		// A logo href without "://" is treated as relative and prefixed with the URL's protocol,
		// "//" and host name, so "/favicon.ico" becomes an absolute link on the same host.
		if(BravelixString.isSet(siteLogo) && !siteLogo.contains("://"))
			{
			siteLogo = BravelixHTML.getProtocol(url) + "//" + BravelixHTML.getHostName(url) + siteLogo;
			}
		// The same meta image serves as both image and thumbnail.
		return new RichLinkContent(url, title, description, image, image, siteLogo);
		}

	public AbstractPage getAbstractPage()
		{
		// The transient page is null after deserialization, so it is reloaded from the stored page
		// id; while the lookup returns null, each call repeats it.
		if(abstractPage == null)
			{
			abstractPage = Confluence.getPageOrBlogPost(getPageId());
			}
		return abstractPage;
		}

	public Comment getComment()
		{
		return comment;
		}

	public long getCommentId()
		{
		return commentId;
		}

	public String getDescription()
		{
		return description;
		}

	public String getHostName()
		{
		return BravelixHTML.getHostName(getUrl());
		}

	public String getImage()
		{
		return image;
		}

	public String getImageThumbnail()
		{
		return imageThumbnail;
		}

	public List<String> getLabels()
		{
		return labels;
		}

	public long getPageId()
		{
		return pageId;
		}

	public String getSiteLogo()
		{
		return siteLogo;
		}

	public Space getSpace()
		{
		return space;
		}

	/**
	 * Only space previews store a key; every other preview derives it from its page, which may
	 * reload that page.
	 */
	public String getSpaceKey()
		{
		return
			BravelixString.isSet(spaceKey) ?
				spaceKey :
				Confluence.getSpaceKey(getAbstractPage());
		}

	public String getTitle()
		{
		return title;
		}

	public String getUrl()
		{
		return url;
		}

	public ConfluenceUser getUser()
		{
		return user;
		}

	public String imagePath(boolean ignoreThumbnail)
		{
		// With ignoreThumbnail false and a thumbnail set, the thumbnail is returned; with no
		// thumbnail, or with ignoreThumbnail true, the full image is returned.
		return
				ignoreThumbnail || !BravelixString.isSet(getImageThumbnail()) ?
						getImage() :
						getImageThumbnail();
		}

	protected void setAbstractPage(AbstractPage abstractPage)
		{
		this.abstractPage = abstractPage;
		this.pageId = abstractPage == null ? 0 : abstractPage.getId();
		}

	public void setTitle(String title)
		{
		// Unlike the constructors, which store titles as given, this setter unescapes its input;
		// setDescription below does the same.
		this.title = BravelixString.unescape(title);
		}

	public void setDescription(String description)
		{
		this.description = BravelixString.unescape(description);
		}

	public void setImage(String image)
		{
		this.image = image;
		}

	public void setImageThumbnail(String imageThumbnail)
		{
		this.imageThumbnail = imageThumbnail;
		}

	public void setSiteLogo(String siteLogo)
		{
		this.siteLogo = siteLogo;
		}

	protected void setComment(Comment comment)
		{
		this.comment = comment;
		this.commentId = comment.getId();
		}

	protected void setSpace(Space space)
		{
		this.space = space;
		setSpaceKey(space.getKey());
		}

	protected void setSpaceKey(String spaceKey)
		{
		this.spaceKey = spaceKey;
		}

	protected void setUser(ConfluenceUser user)
		{
		this.user = user;
		setUsername(user.getName());
		}

	protected void setUsername(String username)
		{
		this.username = username;
		}

	}
