/*
 * Lets a Confluence administrator download the stored space category settings as a JSON file.
 * execute copies the settings file's text into a fixed-name file in the Confluence temp directory.
 * It then builds a download path with a JSON content type and marks that copy as downloadable.
 * validate rejects anyone who is not an administrator.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.themepress.settings.SpaceCategorySettings;

import java.io.File;

public class DownloadSpaceCategorySettingsAction extends ThemePressActionSupport {

    /**
     * The download path
     */
    protected String downloadPath;

    @Override
    public String execute() throws Exception {
        File dataFile = BravelixFile.getConfluenceTempDirectoryPath("space-category-settings.json");
        String settings = BravelixFile.readFile(SpaceCategorySettings.getSpaceCategorySettingsFile());
        // The download is served from this temp copy, not from the settings file itself.
        BravelixFile.write(settings, dataFile);
        setDownloadPath(BravelixFile.prepareDownloadPath(dataFile.getPath()) + "?contentType=application/json");
        BravelixFile.allowUserToDownload(dataFile);
        return "success";
    }

    /**
     * @return The download path
     */
    public String getDownloadPath() {
        return downloadPath;
    }

    /**
     * Set the download path to the settings file
     *
     * @param downloadPath The download path to the settings file
     */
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
