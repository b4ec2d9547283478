/* Stand-in for the Confluence host: a file attached to a page or blog post; its bytes live in the AttachmentManager. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Attachment extends ContentEntityObject implements Cloneable {

	public static final String CONTENT_TYPE = "attachment";

	protected String fileName;
	protected String mediaType;
	protected long fileSize;
	protected String comment;
	protected ContentEntityObject container;

	public Attachment() {
	}

	public Attachment(String fileName, String contentType, long fileSize, String comment) {
		this.fileName = fileName;
		this.mediaType = contentType;
		this.fileSize = fileSize;
		this.comment = comment;
	}

	@Override
	public String getType() {
		return CONTENT_TYPE;
	}

	@Override
	public String getTitle() {
		return fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMediaType() {
		return mediaType;
	}

	public String getContentType() {
		return mediaType;
	}

	public void setContentType(String contentType) {
		this.mediaType = contentType;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public ContentEntityObject getContainer() {
		return container;
	}

	public ContentEntityObject getContent() {
		return container;
	}

	public void setContainer(ContentEntityObject container) {
		this.container = container;
	}

	/** "512 B", "1.5 kB", "2.0 MB" */
	public String getNiceFileSize() {
		if (fileSize < 1024) {
			return fileSize + " B";
		}
		if (fileSize < 1024 * 1024) {
			return String.format("%.1f kB", fileSize / 1024.0);
		}
		return String.format("%.1f MB", fileSize / (1024.0 * 1024.0));
	}

	/** The kind of file as a person names it, from the media type. */
	public String getNiceType() {
		if (mediaType == null) {
			return "File";
		}
		if (mediaType.startsWith("image/")) {
			return "Image";
		}
		if (mediaType.equals("application/pdf")) {
			return "PDF Document";
		}
		if (mediaType.startsWith("text/")) {
			return "Text File";
		}
		return "File";
	}

	/** The download path under the context path. */
	public String getDownloadPath() {
		// The file name goes in as it is, with no version after it. Confluence URL-encodes the
		// name and adds the version as a query parameter.
		return "/download/attachments/" + (container == null ? 0 : container.getId()) + "/" + fileName;
	}

	@Override
	public String getUrlPath() {
		return getDownloadPath();
	}

	/** A copy of this attachment as it is now, such as the previous version before a new one is saved. */
	@Override
	public Attachment clone() {
		return (Attachment) super.clone();
	}
}
