/* Stand-in for the Confluence host: the files of a multipart request, as resources to store as attachments. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.AttachmentResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.dispatcher.multipart.UploadedFile;

public class AttachmentUploadRequest {

	protected final List<AttachmentResource> resources = new ArrayList<>();

	/** Each file field's files; the request's "comment" parameter goes with them. */
	public AttachmentUploadRequest(MultiPartRequestWrapper request) {
		String comment = request.getParameter("comment");
		for (String field : Collections.list(request.getFileParameterNames())) {
			UploadedFile[] files = request.getFiles(field);
			String[] names = request.getFileNames(field);
			String[] types = request.getContentTypes(field);
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i] != null && files[i].isFile()) {
					File file = (File) files[i].getContent();
					String name = new File(names[i].replace('\\', '/')).getName();
					String type = types == null || types[i] == null ? "application/octet-stream" : types[i];
					resources.add(new AttachmentResource() {
						public String getFilename() {
							return name;
						}

						public String getContentType() {
							return type;
						}

						public String getComment() {
							return comment;
						}

						public InputStream getInputStream() throws IOException {
							return new FileInputStream(file);
						}
					});
				}
			}
		}
	}

	public List<AttachmentResource> getResources() {
		return resources;
	}
}
