package com.bravelix.themepress.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.themepress.settings.ThemePlugin;

import java.io.File;

/**
 * Lets a Confluence administrator download the named brand's theme contents as a zip file.
 */
public class DownloadBrandPluginAction extends ConfluenceActionSupport {

    /**
     * The brand name
     */
    protected String brandName;

    /**
     * The download path to the exported zip file
     */
    protected String downloadPath;

    /**
     * @return The brand name
     */
    public String getBrandName() {
        return brandName;
    }

    /**
     * Set the brand name
     *
     * @param brandName The brand name
     */
    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    @Override
    public String execute() throws Exception {
        File zipFile = ThemePlugin.zipThemeContents(getBrandName());
        // The content type is added to the query string so the download is served as a zip.
        setDownloadPath(BravelixFile.prepareDownloadPath(zipFile.getPath()) + "?contentType=application/zip");
        // Runs after the path is set; the file must be released for download before the user
        // follows the returned path.
        BravelixFile.allowUserToDownload(zipFile);
        return "success";
    }

    @Override
    public void validate() {
        super.validate();
        // Only Confluence administrators may export brand contents.
        if (!Confluence.isConfluenceAdministrator()) {
            addActionError(getText("bravelix.config.insufficient.permissions"));
        }
    }

    /**
     * @return The download path to the exported zip file
     */
    public String getDownloadPath() {
        return downloadPath;
    }

    /**
     * Set the download path to the exported zip file
     *
     * @param downloadPath The download path to the exported zip file
     */
    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

}
