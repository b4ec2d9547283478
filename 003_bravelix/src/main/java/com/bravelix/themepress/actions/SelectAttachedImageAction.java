/*
 * Lists, uploads and removes image attachments on the page the designer works on, answering with
 * Struts result codes. The image name arrives as a request parameter through setImageName, and
 * only remove uses it. Upload stores every resource of the multipart request on the page.
 * getPageImages fetches the attachment names once per action and then reuses them.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.core.AttachmentResource;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.actions.AttachmentUploadRequest;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;

import java.awt.image.BufferedImage;
import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

@SuppressWarnings("serial")
public class SelectAttachedImageAction extends LoadDesignerAction {

	protected String imageName;
	protected BufferedImage bufferedImage;
	protected List<String> pageImages;

	public String getImageName() {
		return imageName;
	}

	public List<String> getPageImages() {
		// Loaded on first use and kept for the rest of the action, so repeated calls from a
		// template query the page only once.
		if (this.pageImages == null) {
			this.pageImages = Confluence.getImageAttachmentNames(getPage());
		}
		return pageImages;
	}

	public boolean hasImageName() {
		return BravelixString.isSet(getImageName());
	}

	@PermittedMethods({ HttpMethod.POST })
	public String remove() {
		// A name that isn't attached to the page gives null, reported with both the name and the
		// page, before any permission test.
		Attachment attachment = Confluence.getAttachment(getPage(), getImageName());
		if (attachment == null) {
			addActionError("Attachment " + getImageName() + " not found on "
					+ getPage());
			return ERROR;
		} else if (!Confluence.canRemove(attachment)) {
			addActionError(this
					.getText("bravelix.config.insufficient.permissions"));
			return ERROR;
		} else {
			Confluence.removeAttachment(attachment);
			return SUCCESS;
		}
	}

	@StrutsParameter
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	@PermittedMethods({ HttpMethod.POST })
	@SuppressWarnings("deprecation")
	public String upload() {

		// With no multipart request there is nothing to store, so INPUT is returned instead of an
		// error.
		if (getMultiPartRequest() == null) {
			return INPUT;
		}

		AttachmentUploadRequest request = new AttachmentUploadRequest(
				getMultiPartRequest());
		for (AttachmentResource resource : request.getResources()) {
			Confluence.getFileUploadManager().storeResource(resource, getPage());
		}
		return SUCCESS;

	}

}
