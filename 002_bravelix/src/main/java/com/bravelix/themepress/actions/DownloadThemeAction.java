package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.themepress.settings.ThemePlugin;

import java.io.File;

/**
 * Lets a Confluence administrator download the current theme's contents as a zip file.
 */
public class DownloadThemeAction extends ThemePressActionSupport {

    /**
     * The download path
     */
    protected String downloadPath;

    @Override
    public String execute() throws Exception {
        File zipFile = ThemePlugin.zipThemeContents(getThemeName());
        // Built the same way as the brand download: the zip path plus a zip content type.
        setDownloadPath(BravelixFile.prepareDownloadPath(zipFile.getPath()) + "?contentType=application/zip");
        BravelixFile.allowUserToDownload(zipFile);
        return "success";
    }

    @Override
    public void validate() {
        super.validate();
        // Only Confluence administrators may export theme contents.
        if (!Confluence.isConfluenceAdministrator()) {
            addActionError(getText("bravelix.config.insufficient.permissions"));
        }
    }

    /**
     * @return The download path
     */
    public String getDownloadPath() {
        return downloadPath;
    }

    /**
     * Set the download path to the zipped theme
     *
     * @param downloadPath The download path to the zipped theme
     */
    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

}
