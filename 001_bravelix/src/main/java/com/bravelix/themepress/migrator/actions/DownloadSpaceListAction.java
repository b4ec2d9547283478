/*
 * Writes a tab-separated list of the spaces Migrator reports as Zen spaces to a file in the
 * Confluence temp directory and exposes a download path for it. A header row comes first, then one
 * row per space giving key, name, Zen brand, type and status. The file is made downloadable only
 * after it is written, and the path carries a contentType query parameter for the TSV type.
 * validate adds an action error for users who are not Confluence administrators.
 */
package com.bravelix.themepress.migrator.actions;

import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.themepress.migrator.Migrator;
import com.zenfoundation.theme.settings.ZenThemeSettings;

import java.io.File;

@SuppressWarnings("serial")
public class DownloadSpaceListAction extends BravelixActionSupport {

	/**
	 * A fixed name, so every run targets the same temp file path.
	 */
	protected static final String FILENAME = "zen-spaces.tsv";

	protected String downloadPath;

	@Override
	public String execute() throws Exception {
		File dataFile = BravelixFile
				.getConfluenceTempDirectoryPath(DownloadSpaceListAction.FILENAME);

		StringBuilder builder = new StringBuilder();

		builder.append("Space Key").append("\t").append("Space Name")
				.append("\t").append("Zen Brand").append("\t")
				.append("Space Type").append("\t").append("Space Status")
				.append("\n");

		// Columns are appended in the same order as the header row; changing one means changing
		// both.
		for (Space space : Migrator.getZenSpaces()) {
			builder.append(space.getKey()).append("\t")
					.append(space.getName()).append("\t")
					.append(ZenThemeSettings.getBrand(space)).append("\t")
					.append(space.getSpaceType()).append("\t")
					.append(space.getSpaceStatus()).append("\n");
		}

		BravelixFile.write(builder.toString(), dataFile);

		// Create a download link with the filename and content type
		setDownloadPath(BravelixFile.prepareDownloadPath(dataFile.getPath())
				+ "?contentType=application/tsv");

		// Allow the user to access the file while in the tmp directory
		BravelixFile.allowUserToDownload(dataFile);

		return SUCCESS_KEY;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}

}
