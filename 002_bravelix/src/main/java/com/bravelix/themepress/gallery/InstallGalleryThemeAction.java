/*
 * Installs a gallery theme: validate adds an action error for anyone who is not a Confluence
 * administrator, and execute downloads the archive from the given URL into the theme's plugin zip
 * file, unpacks it, clears that theme's undo history and resets caches. Any exception becomes a
 * JSON error, using its message or a generic one naming the theme.
 */
package com.bravelix.themepress.gallery;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.actions.ThemePressActionSupport;
import com.bravelix.themepress.designer.ThemeUndoStack;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.util.ThemePress;

import java.io.File;

public class InstallGalleryThemeAction extends ThemePressActionSupport {
	

	public String execute() throws Exception {
		try {
			File themeFile = ThemePlugin.getPluginThemeZipFile(getThemeName());

			BravelixFile.writeURL(getUrl(), themeFile);
			ThemePlugin.unpackPlugin(themeFile);
			ThemeUndoStack.getUndoStack(themeName).reset();
			ThemePress.resetCaches();

			return jsonSuccess();
		} catch (Exception e) {
			return jsonError(BravelixString.isSet(e.getMessage()) ? e
					.getMessage() : "Unable to install theme: " + getThemeName(), e);
		}
	}
	
	public void validate() {
		super.validate();
		if(!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}
}
