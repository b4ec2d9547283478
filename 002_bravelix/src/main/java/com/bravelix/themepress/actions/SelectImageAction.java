/*
 * Manages image files stored with the theme named in the properties. upload takes the first file
 * of a multipart request, checks that ImageIO can decode it and that its name has no path parts,
 * and then copies it into the theme's image location. remove deletes a named image, and the
 * getters list the theme's images and report the size of the chosen one. Each failed step adds an
 * action error and returns ERROR.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.xwork.FileUploadUtils;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixSize2D;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.ThemePlugin;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

public class SelectImageAction extends LoadDesignerAction {

  protected String imageName;

  protected BufferedImage bufferedImage;

  protected List<String> themeImages;

  public String upload() {
    if (!(ServletActionContext
        .getRequest() instanceof MultiPartRequestWrapper)) {
      return INPUT;
    }

    return handleUploadedFile((MultiPartRequestWrapper) ServletActionContext
        .getRequest());
  }

  private String handleUploadedFile(MultiPartRequestWrapper multiWrapper) {

    FileUploadUtils.UploadedFile uploadedFile;
    try {
      uploadedFile = getUploadedFile(multiWrapper);
    }

    catch (FileUploadUtils.FileUploadException e) {
      // Each upload error message is turned into a file-too-large message and added as its own
      // action error.
      String[] errors = e.getErrors();
      for (int j = 0; j < errors.length; j++) {
        addActionError(GeneralUtil
            .getUploadFileTooLargeMessage(e.getErrors()[j]));
      }
      return ERROR;
    }

    // A request with no file counts as a failed upload.
    if (uploadedFile == null) {
      addActionError(
          getText("com.bravelix.file.upload.failed"));
      return ERROR;
    }

    try {
      // ImageIO.read returns null for data it cannot decode. Throwing here sends that case to the
      // same handler, which also removes the uploaded file.
      if (ImageIO.read(uploadedFile.getFile()) == null)
        throw new IllegalArgumentException();
    }

    catch (IllegalArgumentException e) {
      addActionError(getText("com.bravelix.image.read.failed"));
      BravelixFile.removeFile(uploadedFile.getFile());
      return ERROR;
    }

    catch (IOException e) {
      addActionError(getText("com.bravelix.file.open.failed"));
      return ERROR;
    }

    // The name check runs before the destination is built, so a client-supplied file name cannot
    // reach outside the theme's image location.
    if (!isPlainFileName(uploadedFile.getFileName())) {
      addActionError(
          getText("com.bravelix.file.upload.failed"));
      return ERROR;
    }

    File destination = ThemePlugin.getImageLocation(getThemeNameFromProperties(),
        uploadedFile.getFileName());

    try {
      BravelixFile.copy(uploadedFile.getFile(), destination);
    }

    catch (IOException e) {
      addActionError(getText("com.bravelix.file.read.failed"));
      return ERROR;
    }

    return SUCCESS;

  }

  private FileUploadUtils.UploadedFile getUploadedFile(
      MultiPartRequestWrapper multiWrapper) throws FileUploadUtils.FileUploadException {
    FileUploadUtils.UploadedFile[] uploadedFiles = FileUploadUtils
        .handleFileUpload(multiWrapper, true);
    FileUploadUtils.UploadedFile uploadedFile = null;
    // Only the first uploaded file is used; an empty array yields null.
    if (uploadedFiles.length > 0) {
      uploadedFile = uploadedFiles[0];
    }
    return uploadedFile;
  }

  private static boolean isPlainFileName(String name) {
    // A name passes only if it is set and equals its own last path element, so logo.png passes
    // while ../logo.png or a/logo.png fail. The names . and .. are rejected separately because
    // getName returns them unchanged.
    return BravelixString.isSet(name) && new File(name).getName().equals(name)
        && !".".equals(name) && !"..".equals(name);
  }

  public String remove() {
    // A name that fails the check is ignored and still reports SUCCESS, and so does a file that
    // does not exist.
    if (!isPlainFileName(getImageName()))
      return SUCCESS;
    File image = ThemePlugin.getImageLocation(getThemeNameFromProperties(),
        getImageName());
    if (image != null && image.exists())
      image.delete();
    return SUCCESS;
  }

  public String getImageName() {
    return this.imageName;
  }

  public void setImageName(String imageName) {
    this.imageName = imageName;
  }

  public boolean hasImageName() {
    return BravelixString.isSet(getImageName());
  }

  public List<String> getThemeImages() {
    // The theme's image names are read once per action instance.
    if (this.themeImages == null)
      this.themeImages = ThemePlugin.getImageNames(getThemeNameFromProperties());
    return this.themeImages;
  }

  public BravelixSize2D getImageSize() {
    if (hasImageName()) {
      return getImageSize(getImageName());
    }
    return new BravelixSize2D(0, 0);
  }
}
