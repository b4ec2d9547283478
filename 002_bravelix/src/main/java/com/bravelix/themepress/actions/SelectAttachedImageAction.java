/*
 * Manages images attached to the current page. upload stores every resource of a multipart request
 * as an attachment, and remove deletes one named attachment after a permission check. The getters
 * list the page's image attachments and report the size of the chosen image.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.core.AttachmentResource;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.actions.AttachmentUploadRequest;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixSize2D;
import com.bravelix.core.util.BravelixString;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.awt.image.BufferedImage;
import java.util.List;

public class SelectAttachedImageAction extends LoadDesignerAction {

  protected String imageName;

  protected BufferedImage bufferedImage;

  protected List<String> pageImages;

  public BravelixSize2D getImageSize() {
    if (hasImageName()) {
      return getPageImageSize(getPage(), getImageName());
    }
    // Without an image name the size is zero by zero.
    return new BravelixSize2D(0, 0);
  }

  public String getImageName() {
    return this.imageName;
  }

  public List<String> getPageImages() {
    // The attachment names are fetched once per action instance and reused by later calls.
    if (this.pageImages == null)
      this.pageImages = Confluence.getImageAttachmentNames(getPage());
    return this.pageImages;
  }

  private String handleUploadedFile(MultiPartRequestWrapper multiWrapper) {

    AttachmentUploadRequest uploadRequest = new AttachmentUploadRequest(multiWrapper);

    // Every resource in the request is stored on the current page through the file upload manager,
    // so an upload with no resources also returns SUCCESS.
    for (AttachmentResource resource : uploadRequest.getResources()) {
      Confluence.getFileUploadManager().storeResource(resource, getPage());
    }

    return SUCCESS;

  }

  public boolean hasImageName() {
    return BravelixString.isSet(getImageName());
  }

  public String remove() {

    Attachment attachment = Confluence.getAttachment(getPage(), getImageName());

    // A missing attachment or a missing remove permission each adds an action error and returns
    // ERROR before anything is deleted.
    if (attachment == null) {
      addActionError("Attachment " + getImageName() + " not found on " + getPage());
      return ERROR;
    }

    if (!Confluence.canRemove(attachment)) {
      addActionError(getText("bravelix.config.insufficient.permissions"));
      return ERROR;
    }

    Confluence.removeAttachment(attachment);

    return SUCCESS;

  }

  public void setImageName(String imageName) {
    this.imageName = imageName;
  }

  public String upload() {
    // A request that is not multipart carries no files, so INPUT is returned instead of handling
    // it.
    if (!(ServletActionContext
        .getRequest() instanceof MultiPartRequestWrapper)) {
      return INPUT;
    }

    return handleUploadedFile((MultiPartRequestWrapper) ServletActionContext
        .getRequest());
  }
}
