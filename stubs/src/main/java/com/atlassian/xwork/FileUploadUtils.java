/* Stand-in for the Confluence host: reads the files of a multipart request that an action was given. */
package com.atlassian.xwork;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.struts2.dispatcher.LocalizedMessage;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;

public class FileUploadUtils {

	/** One uploaded file: where the request left it, and the name the user's file had. */
	public static class UploadedFile {

		protected final File file;
		protected final String fileName;

		public UploadedFile(File file, String fileName) {
			this.file = file;
			this.fileName = fileName;
		}

		public File getFile() {
			return file;
		}

		public String getFileName() {
			return fileName;
		}
	}

	/** The request could not be read; one message per fault. */
	public static class FileUploadException extends Exception {

		protected final String[] errors;

		public FileUploadException(String[] errors) {
			super(String.join("; ", errors));
			this.errors = errors;
		}

		public String[] getErrors() {
			return errors;
		}
	}

	/** Every file of the request, field by field; with trimEmpty, fields sent without a file are left out. */
	public static UploadedFile[] handleFileUpload(MultiPartRequestWrapper request, boolean trimEmpty) throws FileUploadException {
		if (request.hasErrors()) {
			List<String> errors = new ArrayList<>();
			for (LocalizedMessage error : request.getErrors()) {
				errors.add(error.getTextKey());
			}
			throw new FileUploadException(errors.toArray(new String[0]));
		}
		List<UploadedFile> found = new ArrayList<>();
		for (String field : Collections.list(request.getFileParameterNames())) {
			org.apache.struts2.dispatcher.multipart.UploadedFile[] files = request.getFiles(field);
			String[] names = request.getFileNames(field);
			for (int i = 0; files != null && i < files.length; i++) {
				boolean empty = files[i] == null || !files[i].isFile() || files[i].length() == 0;
				if (!(trimEmpty && empty)) {
					found.add(new UploadedFile(files[i] == null ? null : (File) files[i].getContent(),
							names == null ? null : names[i]));
				}
			}
		}
		return found.toArray(new UploadedFile[0]);
	}
}
