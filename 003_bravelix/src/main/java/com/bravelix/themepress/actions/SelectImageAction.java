/*
 * Manages the image files of the theme named in the designer's properties. Upload takes the first
 * uploaded file, checks that it reads as an image and has a plain file name, then copies it into
 * the theme's image directory. Remove deletes one named image there, and getThemeImages lists the
 * images once per action. Each upload failure adds an action error and returns ERROR. The
 * temporary upload is deleted when its content or its name is rejected.
 */
package com.bravelix.themepress.actions;

import com.atlassian.xwork.FileUploadUtils;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.ThemePlugin;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

@SuppressWarnings("serial")
public class SelectImageAction extends LoadDesignerAction {

	protected String imageName;
	protected List<String> themeImages;

	@PermittedMethods({ HttpMethod.POST })
	public String upload() {

		if (getMultiPartRequest() == null) {
			return INPUT;
		}

		// Now get the uploaded file from the request
		FileUploadUtils.UploadedFile uploadedFile;
		try {
			uploadedFile = getUploadedFile();
		} catch (FileUploadUtils.FileUploadException e) {
			// The upload exception can carry several messages, and each becomes its own action
			// error.
			String[] errors = e.getErrors();
			for (int i = 0; i < errors.length; i++) {
				this.addActionError(errors[i]);
			}
			return ERROR;
		}

		// Make sure it's there
		if (uploadedFile == null) {
			this.addActionError(this.getText("com.bravelix.file.upload.failed"));
			return ERROR;
		}

		// Now make sure it's an image
		try {

			// ImageIO.read answers null, not an exception, for a file it can't read as an image
			if (ImageIO.read(uploadedFile.getFile()) == null)
				throw new IllegalArgumentException();

		} catch (IllegalArgumentException e) {

			// Not a valid file
			this.addActionError(this.getText("com.bravelix.image.read.failed"));

			// Remove the temporary file
			BravelixFile.removeFile(uploadedFile.getFile());
			return ERROR;

		} catch (IOException e) {

			this.addActionError(this.getText("com.bravelix.file.open.failed"));
			return ERROR;

		}

		// The file is valid, copy it to the image directory
		String fileName = uploadedFile.getFileName() == null ? null
				: new File(uploadedFile.getFileName()).getName();
		// Only the last path segment of the client's name is kept, so "a/b/logo.png" becomes
		// "logo.png"; a null, empty, "." or ".." name is refused.
		if (!isPlainFileName(fileName)) {
			this.addActionError(this.getText("com.bravelix.file.upload.failed"));
			BravelixFile.removeFile(uploadedFile.getFile());
			return ERROR;
		}
		File destination = ThemePlugin.getImageLocation(
				getThemeNameFromProperties(), fileName);

		try {
			BravelixFile.copy(uploadedFile.getFile(), destination);
			return SUCCESS;
		} catch (IOException e) {
			addActionError(this.getText("com.bravelix.file.read.failed"));
			return ERROR;
		}
	}

	private FileUploadUtils.UploadedFile getUploadedFile() throws FileUploadUtils.FileUploadException {

		FileUploadUtils.UploadedFile[] files = FileUploadUtils.handleFileUpload(
				getMultiPartRequest(), true);

		// Only the first uploaded file is used
		FileUploadUtils.UploadedFile uploadedFile = null;
		// An upload with no files gives null, which upload reports as a failed upload.
		if (files.length > 0) {
			uploadedFile = files[0];
		}

		return uploadedFile;

	}

	private static boolean isPlainFileName(String name) {
		// Accepts a name only if it is non-empty, not "." or "..", and has no directory part. For
		// example "../x.png" has getName "x.png", which differs from the name, so it is refused.
		return name != null && name.length() > 0 && !name.equals(".")
				&& !name.equals("..") && new File(name).getName().equals(name);
	}

	@PermittedMethods({ HttpMethod.POST })
	public String remove() {
		// A missing or unsafe name is ignored and still answers SUCCESS, as does an image that
		// doesn't exist.
		if (!isPlainFileName(getImageName())) {
			return SUCCESS;
		}
		File image = ThemePlugin.getImageLocation(
				getThemeNameFromProperties(), getImageName());
		if ((image != null) && image.exists()) {
			image.delete();
		}
		return SUCCESS;
	}

	public String getImageName() {
		return imageName;
	}

	@StrutsParameter
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public boolean hasImageName() {
		return BravelixString.isSet(getImageName());
	}

	public List<String> getThemeImages() {
		// Built on the first call and reused afterwards, the same way the page list is in the
		// attached-image action.
		if (this.themeImages == null) {
			this.themeImages = ThemePlugin
					.getImageNames(getThemeNameFromProperties());
		}
		return themeImages;
	}

}
