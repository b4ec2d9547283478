/*
 * Moves one space's pages, blog posts and attachments between the wiki and a zip archive, using a
 * working folder named by exportName. Export: initializeExport clears the old zip and folder, then
 * space.json is written. Each page gets a folder named by its id, holding JSON details,
 * storage-format XML and an attachments subfolder, with child page folders nested inside the
 * parent's; finalizeExport zips the folder and deletes it. Import: the constructor unpacks the zip
 * into that same folder; importSpace creates or updates the space from space.json, then walks the
 * folders depth-first, creating each page before its subfolders. The working folder and the space
 * field are the state the two directions share.
 */
package com.bravelix.themepress.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.BravelixDataStore;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixDate;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.core.util.BravelixZipFile;

import jakarta.activation.FileDataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Exporter and importer for a space. All information is held in a directory
 * structure, with files (mostly JSON) containing information about the space
 * and its pages.
 * <p>
 * Example:
 * <p>
 * ├── 1441796 &lt;ID&gt;
 * <p>
 * │   ├── 1441796.json &lt;Details&gt;
 * <p>
 * │   └── 1441796.xml &lt;Content&gt;
 * <p>
 * ├── 1441797
 * <p>
 * │   └── 1441797.xml
 * <p>
 * │   └── 1441797.json
 * <p>
 * ├── 1441798
 * <p>
 * │   └── 1441798.xml
 * <p>
 * │   └── 1441798.json
 * <p>
 *
 * <p>
 * This directory structure is then packaged into a zip file.
 *
 */
public class SpaceExporter {
	/**
	 * File names that the export writes and the import looks up again; changing one breaks reading
	 * archives made before the change.
	 */
	public static final String ZIP_FILE_EXT = ".zip";
	public static final String JSON_FILE_EXT = ".json";
	public static final String XML_FILE_EXT = ".xml";
	public static final String SPACE_JSON_FILE = "space" + JSON_FILE_EXT;
	/**
	 * Subfolder name that importPagesInDirectory refuses to treat as a page folder.
	 */
	public static final String ATTACHMENTS_DIR = "attachments";

	// Constants for JSON
	public static final String SPACE_KEY_KEY = "spaceKey";
	public static final String SPACE_NAME_KEY = "spaceName";
	public static final String SPACE_DESCRIPTION_KEY = "spaceDescription";
	/**
	 * JSON keys written by pageDetails and spaceDetails and read back by createPage and
	 * createOrUpdateSpace.
	 */
	public static final String PAGE_ID_KEY = "pageId";
	public static final String PARENT_PAGE_TITLE_KEY = "parentPageTitle";
	public static final String POST_DATE_KEY = "postDate";
	public static final String TYPE_KEY = "type";
	public static final String TITLE_KEY = "title";
	public static final String LABELS_KEY = "labels";
	public static final String COMMENT_KEY = "comment";
	public static final String METADATA_KEY = "metadata";
	/**
	 * Key of a nested object that pageDetails writes only when includePermissions is set.
	 */
	public static final String RESTRICTIONS_KEY = "restrictions";
	/**
	 * The four values under restrictions are strings from the Confluence permission getters,
	 * turned back into lists with BravelixList.fromJsonString on import.
	 */
	public static final String VIEW_USERS_KEY = "viewUsers";
	public static final String EDIT_USERS_KEY = "editUsers";
	public static final String VIEW_GROUPS_KEY = "viewGroups";
	public static final String EDIT_GROUPS_KEY = "editGroups";

	/**
	 * Names both the working folder and, with ".zip" appended, the archive in the Confluence temp
	 * directory.
	 */
	protected String exportName;
	/**
	 * Filled lazily by getZipFile; the constructor's zipFile argument is only unpacked, not stored
	 * here.
	 */
	protected File zipFile;
	protected File exportFolder;
	protected File spaceDetailsFile;
	protected boolean includePermissions;
	/**
	 * Given by the constructor; createOrUpdateSpace replaces it with the space found or created
	 * from space.json.
	 */
	protected Space space;

	/**
	 * Unpacking runs at once and first wipes the working folder, so even with a null zip any
	 * earlier folder of the same name is removed.
	 */
	public SpaceExporter(File zipFile, Space existingSpace,
			boolean includePermissions, String exportName) {
		this.space = existingSpace;
		this.includePermissions = includePermissions;
		this.exportName = exportName;
		unpackZipFile(zipFile);
	}

	/*
	 * Create a page for one page directory.
	 */
	protected void createPage(File pageDir, boolean overwriteExisting)
			throws Exception {
		Confluence.getSpaceHomePage(getSpace());
		// Both names come from the folder name, which the export sets to the page id, so a renamed
		// folder no longer finds its files.
		File pageMeta = new File(pageDir, pageDir.getName() + JSON_FILE_EXT);
		File xmlFile = new File(pageDir, pageDir.getName() + XML_FILE_EXT);

		// The caller still recurses into this folder, so child pages of a skipped page are visited
		// anyway.
		if (!pageMeta.exists() || !xmlFile.exists()) {
			BravelixLog
					.logWarning("Unable to find metadata or content for page: "
							+ pageDir.getName() + ". Ignoring page.");
			return;
		}

		// Parse JSON
		JSONObject pageJSON = new JSONObject(BravelixFile.readFileUTF8(pageMeta));
		String title = pageJSON.getString(TITLE_KEY);
		// A missing type means a page; any other value is handled as a blog post.
		String type = pageJSON.has(TYPE_KEY) ? pageJSON.getString(TYPE_KEY)
				: Page.CONTENT_TYPE;
		boolean isPage = Page.CONTENT_TYPE.equals(type);

		// Dates are read as yyyy-MM-dd in the system time zone, matching pageDetails; without one,
		// the current time is used.
		Date postDate = pageJSON.has(POST_DATE_KEY) ? BravelixDate.parseDate(
				"yyyy-MM-dd", pageJSON.getString(POST_DATE_KEY),
				Confluence.getSystemTimeZone()) : new Date();

		String parentPageTitle = pageJSON.has(PARENT_PAGE_TITLE_KEY) ? pageJSON
				.getString(PARENT_PAGE_TITLE_KEY) : null;

		// Try to find an existing page. Skip it if it exists and
		// overwriting is off.
		AbstractPage abstractPage = isPage ? Confluence.getPage(getSpace(),
				title) : Confluence.getBlogPost(getSpace().getKey(), title,
				postDate);

		// With overwriting off, existing content is left completely alone: body, labels, metadata,
		// permissions and attachments.
		if (!overwriteExisting && abstractPage != null)
			return;

		// Parse storage format XML
		String storageFormat = BravelixFile.readFileUTF8(xmlFile);

		// Create page if it doesn't exist
		if (abstractPage == null) {
			// The creation date comes from the exported post date, so the imported content keeps
			// its original day.
			Calendar createDate = BravelixDate.toCalendar(postDate);
			if (isPage) {
				// The parent is found by title; it already exists because importPagesInDirectory
				// creates a folder's page before its subfolders. An unset or unknown title gives a
				// null parent.
				Page parentPage = BravelixString.isSet(parentPageTitle) ? Confluence
						.getPage(getSpace(), parentPageTitle)
						: null;

				abstractPage = Confluence.createPage(getSpace(), title,
						storageFormat, false, parentPage, createDate);
			} else {
				abstractPage = Confluence.createBlogPost(getSpace(), title,
						storageFormat, createDate, Confluence
								.getSystemTimeNow());
			}
		}

		// Page already exists if we got to here
		else {
			// An existing page keeps its identity and only gets the imported body as a new save.
			Confluence.savePage(abstractPage, storageFormat,
					"Imported from space export", false, false);
		}

		// Labels
		String labelString = pageJSON.getString(LABELS_KEY);
		// Labels are expected in every page JSON; syncLabels makes the page's labels follow this
		// string.
		Confluence.syncLabels(abstractPage, labelString);

		// Metadata
		if (pageJSON.has(METADATA_KEY))
			BravelixDataStore.applyPageMetadata(pageJSON.getJSONArray(METADATA_KEY),
					abstractPage);

		// Permissions
		if (shouldIncludePermissions()) {
			JSONObject restrictionsJSON = pageJSON
					.getJSONObject(RESTRICTIONS_KEY);

			// Each missing list falls back to an empty string, so that kind of restriction is
			// synced to an empty list.
			String viewUsers = restrictionsJSON.has(VIEW_USERS_KEY) ? restrictionsJSON
					.getString(VIEW_USERS_KEY)
					: "";

			String editUsers = restrictionsJSON.has(EDIT_USERS_KEY) ? restrictionsJSON
					.getString(EDIT_USERS_KEY)
					: "";

			String viewGroups = restrictionsJSON.has(VIEW_GROUPS_KEY) ? restrictionsJSON
					.getString(VIEW_GROUPS_KEY)
					: "";

			String editGroups = restrictionsJSON.has(EDIT_GROUPS_KEY) ? restrictionsJSON
					.getString(EDIT_GROUPS_KEY)
					: "";

			Confluence.syncViewPermissionsUsers(abstractPage,
					BravelixList.fromJsonString(viewUsers));

			Confluence.syncEditPermissionsUsers(abstractPage,
					BravelixList.fromJsonString(editUsers));

			Confluence.syncViewPermissionsGroups(abstractPage,
					BravelixList.fromJsonString(viewGroups));

			Confluence.syncEditPermissionsGroups(abstractPage,
					BravelixList.fromJsonString(editGroups));
		}

		// Attachments
		handleAttachments(pageDir, abstractPage);
	}

	/*
	 * Create or update the space. This includes metadata and labels.
	 */
	protected void createOrUpdateSpace() throws Exception {
		// The space comes from the key in space.json, not from the space passed to the
		// constructor.
		JSONObject spaceJSON = new JSONObject(
				BravelixFile.readFileUTF8(getSpaceDetailsFile()));

		String spaceKey = spaceJSON.getString(SPACE_KEY_KEY);
		this.space = Confluence.getSpace(spaceKey);

		// An existing space is only logged here; its name and description are not changed below,
		// while labels and metadata are still applied.
		if (space != null)
			BravelixLog
					.log("Space importer called to create or update space, which already exists: "
							+ spaceKey);

		String spaceName = spaceJSON.getString(SPACE_NAME_KEY);
		String spaceDescription = spaceJSON.getString(SPACE_DESCRIPTION_KEY);

		if (space == null)
			space = Confluence.createSpace(spaceKey, spaceName,
					spaceDescription, false);

		// Labels
		String labelString = spaceJSON.getString(LABELS_KEY);
		// Labels are split on commas and added; labels the space already has are not removed.
		Confluence.addSpaceLabels(BravelixString.splitCommaSeparated(labelString),
				space);

		// Metadata
		if (spaceJSON.has(METADATA_KEY))
			BravelixDataStore.applySpaceMetadata(spaceJSON.getJSONArray(METADATA_KEY),
					space);
	}

	/*
	 * Exports all pages and blog posts from the space.
	 */
	public void exportSpace() throws Exception {
		// The order matters: initializeExport clears the folder that finalizeExport later zips and
		// deletes.
		initializeExport();

		exportSpaceDetails(getSpace()); // space.json

		// exportPage is called for each page of the space
		List<Page> pages = Confluence.getPermittedChildren(getSpace());
		// Only top-level pages are listed here; includeChildren=true makes exportPage nest every
		// permitted descendant in its parent's folder.
		for (Page page : pages) {
			exportPage(page, true, null);
		}

		// exportPage is called for each blog post of the space
		List<BlogPost> blogs = Confluence.getAllBlogPosts(getSpace());
		// Blog posts have no children and each gets its own top-level folder.
		for (BlogPost blogpost : blogs) {
			exportPage(blogpost, false, null);
		}

		finalizeExport();
	}

	/*
	 * Creates a directory for the given page, and exports the page into that.
	 * If includeChildren is true, the content of the page’s children will be
	 * exported recursively.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void exportPage(AbstractPage abstractPage,
			boolean includeChildren, File pageDir) throws IOException {
		// Get page out and create directory
		if (pageDir == null)
			pageDir = new File(getExportFolder(), abstractPage.getIdAsString());
		// Top-level items get a folder under the export root, while recursive calls pass a nested
		// one, giving paths like root/parentId/childId.
		BravelixFile.ensurePathExists(pageDir);

		// Page meta JSON file
		JSONObject json = pageDetails(abstractPage);
		// The JSON and XML names match the folder name, which createPage relies on to find them.
		File jsonFile = new File(pageDir, abstractPage.getIdAsString()
				+ JSON_FILE_EXT);
		BravelixFile.writeFileUTF8(json.toString(), jsonFile);

		writeStorageFormat(abstractPage, pageDir);
		writeAttachments(abstractPage, pageDir);

		if (includeChildren && Confluence.isPage(abstractPage)) {
			// Only permitted children are exported, each into a subfolder named by its own id.
			for (Page child : (List<Page>) (List) Confluence.getPermittedChildren((Page) abstractPage))
				exportPage(child, includeChildren,
						new File(pageDir, child.getIdAsString()));
		}
	}

	/**
	 * Exports only the named pages, without children and without space.json, so importing such an
	 * archive leaves the constructor's space in use.
	 */
	public void exportPages(List<String> titles) throws Exception {
		initializeExport();

		for (String title : titles) {
			Page page = Confluence.getPage(getSpace(), title);
			exportPage(page, false, null);
		}

		finalizeExport();
	}

	/**
	 * Written at the archive root, where importSpace checks for it to decide whether to create or
	 * update the space.
	 */
	protected void exportSpaceDetails(Space space) throws IOException {
		JSONObject json = spaceDetails(space);

		File jsonFile = new File(getExportFolder(), SPACE_JSON_FILE);
		BravelixFile.writeFileUTF8(json.toString(), jsonFile);
	}

	/**
	 * After this only the zip remains; the working folder is deleted.
	 */
	protected void finalizeExport() throws Exception {
		BravelixZipFile.createZipFile(getExportFolder(), getZipFile());

		// Remove temporary pages directory
		BravelixFile.removeFile(getExportFolder());
	}

	/**
	 * Returns null when both comment and labels are unset, so no sidecar file is written; if
	 * either is set, both keys are written.
	 */
	protected JSONObject generateAttachmentDetails(Attachment attachment) {
		String comment = Confluence.getComment(attachment);
		String labels = Confluence.getLabelString(attachment);
		if (!BravelixString.isSet(comment) && !BravelixString.isSet(labels))
			return null;

		JSONObject json = new JSONObject();
		json.put(COMMENT_KEY, comment);
		json.put(LABELS_KEY, labels);
		return json;
	}

	/**
	 * Resolved once from exportName and cached, so the export and import paths share one folder.
	 */
	protected File getExportFolder() {
		if (exportFolder == null)
			exportFolder = BravelixFile.getBravelixFile(getExportName());
		return exportFolder;
	}

	public String getExportName() {
		return exportName;
	}

	public Space getSpace() {
		return space;
	}

	protected File getSpaceDetailsFile() {
		if (spaceDetailsFile == null)
			spaceDetailsFile = new File(getExportFolder(), SPACE_JSON_FILE);
		return spaceDetailsFile;
	}

	/**
	 * The archive name is exportName plus ".zip", e.g. "backup" gives "backup.zip" in the temp
	 * directory.
	 */
	public File getZipFile() {
		if (zipFile == null)
			zipFile = BravelixFile.getConfluenceTempDirectoryPath(getExportName()
					+ ZIP_FILE_EXT);
		return zipFile;
	}

	/*
	 * Read the attachment directory for attachment meta files and apply them to
	 * the specified attachment.
	 */
	@SuppressWarnings("deprecation")
	protected void handleAttachmentMeta(File attachmentsDir, File attachFile,
			final Attachment attachment) throws Exception {
		// The sidecar is the attachment's name plus ".json", e.g. "diagram.png" becomes
		// "diagram.png.json".
		File attachmentMeta = new File(attachmentsDir, attachFile.getName()
				+ JSON_FILE_EXT);
		if (!attachmentMeta.exists())
			return;

		JSONObject attachmentJSON = new JSONObject(
				BravelixFile.readFileUTF8(attachmentMeta));
		String labelsString = attachmentJSON.has(LABELS_KEY) ? attachmentJSON
				.getString(LABELS_KEY) : null;
		// Only non-empty labels and comments are applied, so an empty value leaves what the
		// attachment already has.
		if (BravelixString.isSet(labelsString))
			Confluence.syncLabels(attachment, labelsString);

		String comment = attachmentJSON.has(COMMENT_KEY) ? attachmentJSON
				.getString(COMMENT_KEY) : null;
		if (BravelixString.isSet(comment))
			Confluence.setComment(attachment, comment);
	}

	@SuppressWarnings("unchecked")
	protected void handleAttachments(File pageDir, AbstractPage newPage)
			throws Exception {
		File attachmentsDir = new File(pageDir, ATTACHMENTS_DIR);
		if (attachmentsDir.exists()) {
			// listFiles gives no set order, so attachments are saved in whatever order the file
			// system returns.
			for (File attachFile : attachmentsDir.listFiles()) {
				// Ignore attachment details metadata file
				if (!attachFile.getName().endsWith(JSON_FILE_EXT)) {
					// FileDataSource supplies the content type, which it derives from the file
					// name.
					FileDataSource ds = new FileDataSource(attachFile
							.getAbsolutePath());

					Attachment attachment = Confluence.getAttachment(newPage,
							attachFile.getName());
					Attachment previousVersion = null;
					// A new attachment is built from scratch; an existing one is cloned first so
					// the manager gets the old state as the previous version.
					if (attachment == null) {
						attachment = new Attachment(attachFile.getName(), ds
								.getContentType(), attachFile.length(), null);

					} else {
						previousVersion = (Attachment) attachment.clone();
						attachment.setFileSize(attachFile.length());
						attachment.setContentType(ds.getContentType());
					}

					// The attachment is linked to the page before its data is saved.
					newPage.addAttachment(attachment);

					// I/O errors while saving are logged and rethrown,
					// and the input stream is always closed.
					InputStream inputStream = ds.getInputStream();
					// The stream is closed in finally, whether the save succeeds or throws.
					try {
						Confluence.getAttachmentManager().saveAttachment(
								attachment, previousVersion, inputStream);
					} catch (IOException iox) {
						BravelixLog
								.logError("May have failed to close attachment input stream: "
										+ iox.getMessage());
						throw iox;
					} finally {
						inputStream.close();
					}

					// Labels and comment are applied only after the attachment has been saved.
					handleAttachmentMeta(attachmentsDir, attachFile, attachment);
				}
			}
		}
	}

	/**
	 * space.json is optional; without it, pages go into the space given to the constructor.
	 */
	public void importSpace(boolean overwriteExisting) throws Exception {
		if (getSpaceDetailsFile().exists())
			createOrUpdateSpace();

		// Import all pages, including subpages. To do this, start at root
		importPagesInDirectory(getExportFolder(), overwriteExisting);
	}

	protected void importPagesInDirectory(File directory,
			boolean overwriteExisting) throws Exception {
		for (File pageDir : directory.listFiles()) {
			// Make sure that we don't go searching into attachment
			// directories!
			if (pageDir.isDirectory()
					&& !ATTACHMENTS_DIR.equals(pageDir.getName())) {
				// Creating the page before recursing lets children find their parent by title in
				// createPage.
				createPage(pageDir, overwriteExisting);

				// Subpages! (Must go after current page!)
				importPagesInDirectory(pageDir, overwriteExisting);
			}
		}
	}

	protected void initializeExport() throws IOException {
		// Delete zip file and temporary directory, and recreate directory
		BravelixFile.removeFile(getZipFile());
		BravelixFile.removeFile(getExportFolder());
		BravelixFile.ensurePathExists(getExportFolder());
	}

	/*
	 * Builds the page details JSON: id, parent title, type, post date, title,
	 * labels, metadata and, optionally, restrictions.
	 */
	protected JSONObject pageDetails(AbstractPage abstractPage) {
		JSONObject json = new JSONObject();
		// The id is recorded for reference; createPage locates content by title, not by id.
		json.put(PAGE_ID_KEY, abstractPage.getId());

		// Only pages get a parent title; top-level pages and blog posts have none, so they are
		// created without a parent.
		if (Confluence.isPage(abstractPage)) {
			Page parentPage = Confluence.getParent((Page) abstractPage);
			if (parentPage != null)
				json.put(PARENT_PAGE_TITLE_KEY, Confluence
						.getTitle(parentPage));
		}

		json.put(TYPE_KEY, abstractPage.getType());

		// Only the date is kept; the time of day is lost and the import restores just the day.
		json.put(POST_DATE_KEY, BravelixDate.formatDateTime(abstractPage
				.getCreationDate(), Confluence.getSystemTimeZone(),
				"yyyy-MM-dd", true));

		json.put(TITLE_KEY, abstractPage.getTitle());
		json.put(LABELS_KEY, Confluence.getLabelString(abstractPage));

		// Metadata is always written, so imports apply it whenever the key is present.
		json.put(METADATA_KEY, BravelixDataStore.getPageMetadata(abstractPage));

		if (shouldIncludePermissions()) {
			JSONObject restrictions = new JSONObject();
			restrictions.put(VIEW_USERS_KEY, Confluence
					.getViewPermissionsUserString(abstractPage));
			restrictions.put(EDIT_USERS_KEY, Confluence
					.getEditPermissionsUserString(abstractPage));
			restrictions.put(VIEW_GROUPS_KEY, Confluence
					.getViewPermissionsGroupString(abstractPage));
			restrictions.put(EDIT_GROUPS_KEY, Confluence
					.getEditPermissionsGroupString(abstractPage));
			json.put(RESTRICTIONS_KEY, restrictions);
		}

		return json;
	}

	public boolean shouldIncludePermissions() {
		return includePermissions;
	}

	/*
	 * Builds the space details JSON. Example:
	 * 
	 * { "spaceKey": "DOCS", "spaceName": "Docs Space", "spaceDescription":
	 * "Docs Space", "labels": "", "metadata": [ {"key": "company", "value":
	 * "Blog companion product"} ] }
	 */
	protected JSONObject spaceDetails(Space space) {
		JSONObject json = new JSONObject();
		json.put(SPACE_KEY_KEY, space.getKey());

		// Name and description are fetched by space key rather than read from the space object.
		json.put(SPACE_NAME_KEY, Confluence.getSpaceName(space.getKey()));

		json.put(SPACE_DESCRIPTION_KEY, Confluence.getSpaceDescription(space
				.getKey()));

		json.put(LABELS_KEY, Confluence.getLabelString(space));

		json.put(METADATA_KEY, BravelixDataStore.getSpaceMetadata(space));

		return json;
	}

	/**
	 * A null zip leaves no working folder at all, and a failed extraction is only logged, so the
	 * import may see a partial folder or none.
	 */
	protected void unpackZipFile(File zipFile) {
		// First be sure directory is blank
		BravelixFile.removeFile(getExportFolder());

		if (zipFile == null)
			return;

		try {
			BravelixZipFile zip = new BravelixZipFile(zipFile, getExportFolder());
			zip.extractAll();

		} catch (Exception ex) {
			BravelixLog.logError("Unable to read zip file:" + zipFile, ex);
		}
	}

	protected void writeAttachments(AbstractPage aPage, File destinationDir)
			throws IOException {
		File attachmentDirectory = new File(destinationDir, ATTACHMENTS_DIR);
		List<Attachment> attachments = Confluence.getAttachments(aPage);

		// The attachments folder is created only when the page has attachments, so
		// handleAttachments finds nothing to do otherwise.
		if (!attachments.isEmpty()) {
			BravelixFile.ensurePathExists(attachmentDirectory);

			for (Attachment attachment : Confluence.getAttachments(aPage)) {
				File outputFile = new File(attachmentDirectory,
						attachment.getFileName());

				InputStream inputStream = Confluence.getAttachmentManager()
						.getAttachmentData(attachment);

				// An attachment without stored data is skipped with a warning, and no sidecar is
				// written for it.
				if (inputStream == null) {
					BravelixLog
							.logWarning("Couldn't find attachment during export: "
									+ attachment + " on page: " + aPage);
					continue;
				}

				BravelixFile.writeInputStream(inputStream, outputFile);

				// Write metadata (labels and comments) to separate file
				JSONObject json = generateAttachmentDetails(attachment);
				if (json != null) {
					File jsonFile = new File(attachmentDirectory, attachment
							.getFileName()
							+ JSON_FILE_EXT);
					BravelixFile.writeFileUTF8(json.toString(), jsonFile);
				}
			}
		}
	}

	protected void writeStorageFormat(AbstractPage aPage, File destinationDir)
			throws IOException {
		// The body is stored in storage format under the page id, which is what createPage reads
		// back as the page content.
		File outputFile = new File(destinationDir, aPage.getIdAsString()
				+ XML_FILE_EXT);
		BravelixFile.writeFileUTF8(Confluence.getBodyAsString(aPage), outputFile);
	}
}
