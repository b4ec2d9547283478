package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.themepress.model.SpaceWrapper;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.util.ThemePress;

/**
 * Records which architect page is selected, and whether a space overrides the default one.
 */
public class EditArchitectSettingsAction extends ArchitectAwarePageAction {

    /**
     * Whether the architect page is overriding the default architect page or
     * not
     */
    protected boolean overrideDefault;

    /**
     * The selected architect page name
     */
    protected String selected;

    @Override
    public String execute() throws Exception {
        try {
            // In the ThemePress default space the setting is stored with a null page, so it acts
            // as the global default; any other space stores it against the current page.
            AbstractPage contextPage = ThemePress.getThemePressDefaultSpace().getKey().equals(getSpaceKey())
                    ? null
                    : getPage();
            BravelixThemeSettings.setArchitectPageName(contextPage, getArchitectPageTitle(), getSelected());
        } catch (Exception ex) {
            // Failures go back to the caller as a JSON error instead of an exception.
            return setJSONError(ex.getMessage());
        }
        return jsonSuccess();
    }

    public String getSelected() {
        return selected;
    }

    /**
     * @return Whether the architect page is overriding the default architect
     * page or not
     */
    public boolean isOverrideDefault() {
        return overrideDefault;
    }

    /**
     * Set whether the current space overrides the default architect page or not
     */
    public String overrideDefault() throws Exception {
        // Stored per space under the architect page title, using the submitted override flag.
        SpaceWrapper.get(getSpace()).setOverrideDefaultPage(getArchitectPageTitle(), isOverrideDefault());
        return "success";
    }

    /**
     * Set whether the architect page overrides the default architect page or
     * not
     */
    public void setOverrideDefault(boolean overrideDefault) {
        this.overrideDefault = overrideDefault;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

}
