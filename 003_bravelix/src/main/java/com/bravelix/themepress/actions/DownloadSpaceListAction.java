/*
 * Builds a tab-separated list of themed spaces for a site administrator to download. execute,
 * which accepts only GET, writes a header row of localized column titles and then one row per
 * space from ThemePress.getThemedSpaces. It stores the text in a fixed-name temp file and sets a
 * download path with an application/tsv content type. validate adds an error for anyone who is not
 * a Confluence administrator.
 */
package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.themepress.model.SpaceWrapper;
import com.bravelix.themepress.util.ThemePress;

import java.io.File;

@AdminOnly
public class DownloadSpaceListAction extends ThemePressActionSupport {

	protected static final String FILENAME = "themed-spaces.tsv";

	protected String downloadPath;

	@PermittedMethods( { HttpMethod.GET })
	public String execute() throws Exception {
		File dataFile = BravelixFile.getConfluenceTempDirectoryPath(FILENAME);
		StringBuilder builder = new StringBuilder();
		// The header order must match the row order below: key, name, theme name, type, status,
		// with each row ending in a newline.
		builder.append(Confluence.getText("com.bravelix.themepress.space.key")).append("\t")
			.append(Confluence.getText("com.bravelix.themepress.space.name")).append("\t")
			.append(Confluence.getText("com.bravelix.themepress.settings.theme.name"))
			.append("\t")
			.append(Confluence.getText("com.bravelix.themepress.space.type")).append("\t")
			.append(Confluence.getText("com.bravelix.themepress.space.status")).append("\n");
		for (Space space : ThemePress.getThemedSpaces()) {
			// The theme name comes from SpaceWrapper rather than the Space itself, while type and
			// status are appended in their string forms.
			builder.append(space.getKey()).append("\t").append(space.getName()).append("\t")
				.append(SpaceWrapper.get(space).getThemeName()).append("\t")
				.append(space.getSpaceType()).append("\t")
				.append(space.getSpaceStatus()).append("\n");
		}
		BravelixFile.write(builder.toString(), dataFile);
		setDownloadPath(BravelixFile.prepareDownloadPath(dataFile.getPath())
			+ "?contentType=application/tsv");
		BravelixFile.allowUserToDownload(dataFile);
		return "success";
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
