/*
 * Moves architect pages between instances as a zip. On export, each page gets a folder named by
 * its id holding a JSON metadata file, its storage-format XML and an attachments folder with
 * optional per-attachment JSON. The folder is zipped and then removed. On import, the zip is
 * unpacked, and each page folder creates or updates a page of the same title in the Theme Press
 * default space. Labels, view and edit restrictions, attachments and attachment metadata are then
 * applied to that page.
 */
package com.bravelix.themepress.model;

import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.core.util.BravelixZipFile;
import com.bravelix.themepress.util.ThemePress;
import com.opensymphony.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.activation.FileDataSource;

import org.apache.commons.io.IOUtils;

public class ArchitectPageExporter {

	public static final String EXPORT_ARCHITECT_PAGES_FOLDER = "theme-press-architect-pages";
	public static final String EXPORT_ARCHITECT_PAGES_FILENAME = EXPORT_ARCHITECT_PAGES_FOLDER + ".zip";
	public static final String JSON_FILE_EXT = ".json";
	public static final String XML_FILE_EXT = ".xml";
	public static final String ATTACHMENTS_DIR = "attachments";
	public static final String PAGE_ID_KEY = "pageId";
	public static final String TITLE_KEY = "title";
	public static final String LABELS_KEY = "labels";
	public static final String COMMENT_KEY = "comment";
	public static final String RESTRICTIONS_KEY = "restrictions";
	public static final String VIEW_USERS_KEY = "viewUsers";
	public static final String EDIT_USERS_KEY = "editUsers";
	public static final String VIEW_GROUPS_KEY = "viewGroups";
	public static final String EDIT_GROUPS_KEY = "editGroups";

	/**
	 * Writes the page into the folder outputFolder/<id>: <id>.json from pageDetails, <id>.xml with
	 * the body, and any attachments. createPage later relies on these file names matching the
	 * folder name.
	 */
	protected void exportPage(Page aPage, File outputFolder) throws JSONException, IOException {
		File pageDir = new File(outputFolder, aPage.getIdAsString());
		BravelixFile.ensurePathExists(pageDir);

		JSONObject json = pageDetails(aPage);
		File jsonFile = new File(pageDir, aPage.getIdAsString() + JSON_FILE_EXT);
		BravelixFile.writeFileUTF8(json.toString(), jsonFile);
		writeStorageFormat(aPage, pageDir);
		writeAttachments(aPage, pageDir);
	}

	/**
	 * Exports architect pages and returns the zip file
	 */
	public File exportPages(List<String> titles) throws Exception {
		// Any zip and working folder left by an earlier export are deleted first, so the archive
		// holds only the titles given now. The working folder is deleted again once zipped.
		File zipFile = BravelixFile.getConfluenceTempDirectoryPath(EXPORT_ARCHITECT_PAGES_FILENAME);
		File outputFolder = BravelixFile.getBravelixFile(EXPORT_ARCHITECT_PAGES_FOLDER);

		BravelixFile.removeFile(zipFile);
		BravelixFile.removeFile(outputFolder);
		BravelixFile.ensurePathExists(outputFolder);

		for (String title : titles) {
			Page page = ThemePress.getArchitectPage(title);
			exportPage(page, outputFolder);
		}

		BravelixZipFile.createZipFile(outputFolder, zipFile);
		BravelixFile.removeFile(outputFolder);

		return zipFile;
	}

	/**
	 * Returns null when neither comment nor labels is set, and writeAttachments then writes no
	 * JSON file for that attachment.
	 */
	protected JSONObject generateAttachmentDetails(Attachment attachment) throws JSONException {
		String comment = Confluence.getComment(attachment);
		String labels = Confluence.getLabelString(attachment);

		if (!TextUtils.stringSet(comment) && !TextUtils.stringSet(labels)) {
			return null;
		}

		JSONObject json = new JSONObject();

		json.put(COMMENT_KEY, comment);
		json.put(LABELS_KEY, labels);

		return json;
	}

	public void importPages(File zipFile) throws Exception {
		// Overwriting is the default, so pages that already exist take the imported content.
		importPages(zipFile, true);
	}

	public void importPages(File zipFile, boolean overwriteExisting) throws Exception {
		File targetDirectory = BravelixFile.getBravelixFile(EXPORT_ARCHITECT_PAGES_FOLDER);
		BravelixFile.removeFile(targetDirectory);

		BravelixZipFile zip = new BravelixZipFile(zipFile, targetDirectory);
		zip.extractAll();

		// Only directories at the top level of the archive are treated as pages; loose files are
		// ignored.
		for (File file : targetDirectory.listFiles()) {
			if (file.isDirectory()) {
				createPage(file, overwriteExisting);
			}
		}
	}

	protected void createPage(File pageDir, boolean overwriteExisting) throws Exception {
		// The default space must exist before any page is imported; otherwise the whole import
		// fails with an exception.
		Space architectSpace = ThemePress.getThemePressDefaultSpace();
		if (architectSpace == null) {
			throw new Exception("The Theme Press Default space hasn't been created yet.");
		}

		Page architectHomePage = Confluence.getSpaceHomePage(architectSpace);
		File pageMeta = new File(pageDir, pageDir.getName() + JSON_FILE_EXT);
		File xmlFile = new File(pageDir, pageDir.getName() + XML_FILE_EXT);

		// A page folder missing either file is logged and skipped, and the import goes on with the
		// next folder.
		if (!pageMeta.exists() || !xmlFile.exists()) {
			BravelixLog.logWarning("Unable to find metadata or content for page: " + pageDir.getName() + ". Ignoring page.");
			return;
		}

		JSONObject pageJSON = new JSONObject(BravelixFile.readFileUTF8(pageMeta));
		String title = pageJSON.getString(TITLE_KEY);

		// When not overwriting, a title that already exists as an architect page is skipped, with
		// nothing of it changed.
		if (!overwriteExisting && ThemePress.architectPageExists(title)) {
			return;
		}

		// Labels and the restrictions object are read without a presence check. Each of the four
		// restriction lists falls back to an empty string when its key is absent.
		String labelString = pageJSON.getString(LABELS_KEY);
		JSONObject restrictionsJSON = pageJSON.getJSONObject(RESTRICTIONS_KEY);

		String viewUsers = restrictionsJSON.has(VIEW_USERS_KEY) ? restrictionsJSON.getString(VIEW_USERS_KEY) : "";
		String editUsers = restrictionsJSON.has(EDIT_USERS_KEY) ? restrictionsJSON.getString(EDIT_USERS_KEY) : "";
		String viewGroups = restrictionsJSON.has(VIEW_GROUPS_KEY) ? restrictionsJSON.getString(VIEW_GROUPS_KEY) : "";
		String editGroups = restrictionsJSON.has(EDIT_GROUPS_KEY) ? restrictionsJSON.getString(EDIT_GROUPS_KEY) : "";

		// The page is matched by title within the space; the exported page id is not used. A new
		// page goes under the space home page, and an existing one gets a new version with the
		// imported content.
		Page page = Confluence.getPage(architectSpace, title);
		String storageFormat = BravelixFile.readFileUTF8(xmlFile);

		if (page == null) {
			page = Confluence.createPage(architectSpace, title, storageFormat, false, architectHomePage);
		} else {
			Confluence.savePage(page, storageFormat, "Imported architect page", false, false);
		}

		// Labels and the four permission lists are synced after the save, so they apply to the
		// created or updated page.
		Confluence.syncLabels(page, labelString);

		Confluence.syncViewPermissionsUsers(page, BravelixString.splitCommaSeparated(viewUsers));
		Confluence.syncEditPermissionsUsers(page, BravelixString.splitCommaSeparated(editUsers));
		Confluence.syncViewPermissionsGroups(page, BravelixString.splitCommaSeparated(viewGroups));
		Confluence.syncEditPermissionsGroups(page, BravelixString.splitCommaSeparated(editGroups));

		handleAttachments(pageDir, page);
	}

	protected void handleAttachments(File pageDir, AbstractPage newPage) throws Exception {
		File attachmentsDir = new File(pageDir, ATTACHMENTS_DIR);

		if (!attachmentsDir.exists()) {
			return;
		}

		for (File attachFile : attachmentsDir.listFiles()) {
			// JSON files hold attachment metadata, not attachments, and are read through
			// handleAttachmentMeta instead.
			if (attachFile.getName().endsWith(JSON_FILE_EXT)) {
				continue;
			}

			FileDataSource ds = new FileDataSource(attachFile.getAbsolutePath());
			Attachment attachment = Confluence.getAttachment(newPage, attachFile.getName());
			Attachment previousVersion = null;

			if (attachment == null) {
				attachment = new Attachment(attachFile.getName(), ds.getContentType(), attachFile.length(), null);
			} else {
				previousVersion = (Attachment) attachment.clone();
				attachment.setFileSize(attachFile.length());
				attachment.setContentType(ds.getContentType());
			}

			newPage.addAttachment(attachment);
			InputStream inputStream = ds.getInputStream();

			// The stream is closed whether the save works or fails; an IOException is logged and
			// rethrown.
			try {
				Confluence.getAttachmentManager().saveAttachment(attachment, previousVersion, inputStream);
			} catch (IOException iox) {
				BravelixLog.logError("May have failed to close attachment input stream: " + iox.getMessage());
				throw iox;
			} finally {
				IOUtils.closeQuietly(inputStream);
			}

			// Metadata is applied only after the data is saved, so it lands on the stored
			// attachment.
			handleAttachmentMeta(attachmentsDir, attachFile, attachment);
		}
	}

	protected void handleAttachmentMeta(File attachmentsDir, File attachFile, Attachment attachment) throws Exception {
		// The metadata file is named after the attachment plus .json, for example logo.png.json.
		// Labels and comment are each applied only when present and set.
		File attachmentMeta = new File(attachmentsDir, attachFile.getName() + JSON_FILE_EXT);
		if (!attachmentMeta.exists()) {
			return;
		}

		JSONObject attachmentJSON = new JSONObject(BravelixFile.readFileUTF8(attachmentMeta));
		String labelsString = attachmentJSON.has(LABELS_KEY) ? attachmentJSON.getString(LABELS_KEY) : null;
		if (BravelixString.isSet(labelsString)) {
			Confluence.syncLabels(attachment, labelsString);
		}

		String comment = attachmentJSON.has(COMMENT_KEY) ? attachmentJSON.getString(COMMENT_KEY) : null;
		if (BravelixString.isSet(comment)) {
			Confluence.setComment(attachment, comment);
		}
	}

	/**
	 * Builds the metadata that createPage reads back: id, title, labels, and a restrictions object
	 * with view and edit lists for users and groups.
	 */
	protected JSONObject pageDetails(Page aPage) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(PAGE_ID_KEY, aPage.getId());
		json.put(TITLE_KEY, aPage.getTitle());
		json.put(LABELS_KEY, Confluence.getLabelString(aPage));

		JSONObject restrictions = new JSONObject();
		restrictions.put(VIEW_USERS_KEY, Confluence.getViewPermissionsUserString(aPage));
		restrictions.put(EDIT_USERS_KEY, Confluence.getEditPermissionsUserString(aPage));
		restrictions.put(VIEW_GROUPS_KEY, Confluence.getViewPermissionsGroupString(aPage));
		restrictions.put(EDIT_GROUPS_KEY, Confluence.getEditPermissionsGroupString(aPage));

		json.put(RESTRICTIONS_KEY, restrictions);

		return json;
	}

	protected void writeAttachments(AbstractPage aPage, File destinationDir) throws IOException, JSONException {
		// export all attachments
		File attachmentDirectory = new File(destinationDir, ATTACHMENTS_DIR);
		List<Attachment> attachments = Confluence.getAttachments(aPage);

		if (!attachments.isEmpty()) {
			BravelixFile.ensurePathExists(attachmentDirectory);

			for (Attachment attachment : Confluence.getAttachments(aPage)) {
				File outputFile = new File(attachmentDirectory, attachment.getFileName());
				InputStream inputStream = Confluence.getAttachmentManager().getAttachmentData(attachment);

				// An attachment with no stored data is logged and skipped, and no metadata file is
				// written for it.
				if (inputStream == null) {
					BravelixLog.logWarning("Couldn't find attachment " + attachment + " during architect page export.");
					continue;
				}

				BravelixFile.writeInputStream(inputStream, outputFile);

				JSONObject json = generateAttachmentDetails(attachment);

				if (json != null) {
					File jsonFile = new File(attachmentDirectory, attachment.getFileName() + JSON_FILE_EXT);
					BravelixFile.writeFileUTF8(json.toString(), jsonFile);
				}
			}
		}
	}

	protected void writeStorageFormat(AbstractPage aPage, File destinationDir) throws IOException {
		File outputFile = new File(destinationDir, aPage.getIdAsString() + XML_FILE_EXT);
		BravelixFile.writeFileUTF8(Confluence.getBodyAsString(aPage), outputFile);
	}

}
