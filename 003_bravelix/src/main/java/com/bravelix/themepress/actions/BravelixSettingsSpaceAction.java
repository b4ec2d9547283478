/*
 * Backs a space admin form for the theme's per-space settings. execute loads the stored values
 * from BravelixThemeSettings into the action's fields and returns "input", while doDefault writes
 * the bound field values back for the current space and returns "success". Struts fills the fields
 * through the @StrutsParameter setters before either method runs, and validate blocks users who
 * are neither site nor space administrators. The *SpaceName getters and getSpaces give the form
 * display names and the spaces it can offer.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAdminAction;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.BravelixThemeSettings;

import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class BravelixSettingsSpaceAction extends AbstractSpaceAdminAction
{
    /**
     * Key of the space whose layout is used; it is stored through the LayoutSpace setting.
     */
    protected String masterSpaceKey;

    protected String blogMasterSpaceKey;

    protected String menuSpaceKey;

    protected String headerSpaceKey;

    protected String footerSpaceKey;

    protected String bannerSpaceKey;

    protected String extra;

    protected String logoTargetSpaceKey;

    protected String logoFromTheme;

    /**
     * These flag and text fields start as empty strings, so their getters return "" rather than
     * null when nothing was bound; the space-key fields above start as null.
     */
    protected String draftsDisabled = "";

    protected String quickSearchSpaceOnly = "";

    protected String pageNumbersEnabled = "";

    protected String draftSharingEnabled = "";

    protected String draftSharingUsername = "";

    protected String publisherGroups = "";

    @Override
    public String doDefault() throws Exception
    {
        // Each call stores one submitted field for getSpace(). These nine settings match the nine
        // that execute reads, so a value loaded there and posted back unchanged keeps its stored
        // value. draftsDisabled, pageNumbersEnabled, the draft-sharing fields, publisherGroups and
        // extra are not stored by this method.
        BravelixThemeSettings.setLayoutSpace(getSpace(), getMasterSpaceKey());
        BravelixThemeSettings.setBlogLayoutSpace(getSpace(),
                getBlogMasterSpaceKey());
        BravelixThemeSettings.setMenuSpace(getSpace(), getMenuSpaceKey());
        BravelixThemeSettings.setHeaderSpace(getSpace(), getHeaderSpaceKey());
        BravelixThemeSettings.setFooterSpace(getSpace(), getFooterSpaceKey());
        BravelixThemeSettings.setBannerSpace(getSpace(), getBannerSpaceKey());
        BravelixThemeSettings.setLogoTargetSpace(getSpace(),
                getLogoTargetSpaceKey());
        BravelixThemeSettings.setLogoFromTheme(getSpace(), getLogoFromTheme());
        BravelixThemeSettings.setQuickSearchSpaceOnly(getSpace(),
                getQuickSearchSpaceOnly());
        return "success";
    }

    @Override
    public String execute() throws Exception
    {
        // Copies each stored value into the field its form input is bound to, so the form opens
        // showing the current settings.
        setMasterSpaceKey(BravelixThemeSettings.getLayoutSpace(getSpace()));
        setBlogMasterSpaceKey(BravelixThemeSettings
                .getBlogLayoutSpace(getSpace()));
        setMenuSpaceKey(BravelixThemeSettings.getMenuSpace(getSpace()));
        setHeaderSpaceKey(BravelixThemeSettings.getHeaderSpace(getSpace()));
        setFooterSpaceKey(BravelixThemeSettings.getFooterSpace(getSpace()));
        setBannerSpaceKey(BravelixThemeSettings.getBannerSpace(getSpace()));
        setLogoTargetSpaceKey(BravelixThemeSettings
                .getLogoTargetSpace(getSpace()));
        setLogoFromTheme(BravelixThemeSettings.getLogoFromTheme(getSpace()));
        setQuickSearchSpaceOnly(BravelixThemeSettings
                .getQuickSearchSpaceOnly(getSpace()));
        // The "input" result shows the form with the values just loaded.
        return "input";
    }

    public String getBannerSpaceKey()
    {
        return bannerSpaceKey;
    }

    /**
     * Names are looked up from the current key field, so they reflect whatever was bound or loaded
     * into it.
     */
    public String getBannerSpaceName()
    {
        return Confluence.getSpaceName(getBannerSpaceKey());
    }

    public String getBlogMasterSpaceKey()
    {
        return blogMasterSpaceKey;
    }

    public String getBlogMasterSpaceName()
    {
        return Confluence.getSpaceName(getBlogMasterSpaceKey());
    }

    public String getDraftsDisabled()
    {
        return draftsDisabled;
    }

    public String getDraftSharingEnabled()
    {
        return draftSharingEnabled;
    }

    public String getDraftSharingUsername()
    {
        return draftSharingUsername;
    }

    public String getExtra()
    {
        return extra;
    }

    public String getFooterSpaceKey()
    {
        return footerSpaceKey;
    }

    public String getFooterSpaceName()
    {
        return Confluence.getSpaceName(getFooterSpaceKey());
    }

    public String getHeaderSpaceKey()
    {
        return headerSpaceKey;
    }

    public String getHeaderSpaceName()
    {
        return Confluence.getSpaceName(getHeaderSpaceKey());
    }

    /* Returns the comma-separated publisher groups that do not exist, or
     * null if all are valid. */
    @SuppressWarnings("unused")
    public String getInvalidPublisherGroups()
    {
        // Collects each listed name that Confluence.getGroup cannot find. Example: "editors,
        // ghosts" where only editors exists gives "ghosts". If every name resolves, or no names
        // are listed, the method returns null.
        BravelixList invalid = new BravelixList();

        for (String groupName : BravelixString
                .splitCommaSeparated(getPublisherGroups()))
            if (Confluence.getGroup(groupName) == null)
                invalid.add(groupName);

        return invalid.isEmpty() ? null : invalid.join(", ");
    }

    public String getLogoFromTheme()
    {
        return logoFromTheme;
    }

    public String getLogoTargetSpaceKey()
    {
        return logoTargetSpaceKey;
    }

    public String getLogoTargetSpaceName()
    {
        // Unlike the other name getters, this one resolves the Space itself and returns null when
        // the key matches no space.
        Space targetSpace = Confluence.getSpace(getLogoTargetSpaceKey());
        return targetSpace == null ? null : targetSpace.getName();
    }

    public String getMasterSpaceKey()
    {
        return masterSpaceKey;
    }

    public String getMasterSpaceName()
    {
        return Confluence.getSpaceName(getMasterSpaceKey());
    }

    public String getMenuSpaceKey()
    {
        return menuSpaceKey;
    }

    public String getMenuSpaceName()
    {
        return Confluence.getSpaceName(getMenuSpaceKey());
    }

    public String getPageNumbersEnabled()
    {
        return pageNumbersEnabled;
    }

    public String getPublisherGroups()
    {
        return publisherGroups;
    }

    public String getQuickSearchSpaceOnly()
    {
        return quickSearchSpaceOnly;
    }

    /**
     * Spaces the current user can view, offered as the choices for the space-key fields.
     */
    public List<Space> getSpaces()
    {
        return Confluence.getViewableSpaces();
    }

    /**
     * Checks the draftSharingUsername currently held, so the result only means something after
     * binding or a set call.
     */
    public boolean isDraftSharingUsernameValid()
    {
        return Confluence.isUsernameValid(getDraftSharingUsername());
    }

    @StrutsParameter
    public void setBannerSpaceKey(String spaceKey)
    {
        this.bannerSpaceKey = spaceKey;
    }

    @StrutsParameter
    public void setBlogMasterSpaceKey(String spaceKey)
    {
        this.blogMasterSpaceKey = spaceKey;
    }

    @StrutsParameter
    public void setDraftsDisabled(String draftsDisabled)
    {
        this.draftsDisabled = draftsDisabled;
    }

    @StrutsParameter
    public void setDraftSharingEnabled(String draftSharingEnabled)
    {
        this.draftSharingEnabled = draftSharingEnabled;
    }

    @StrutsParameter
    public void setDraftSharingUsername(String draftSharingUsername)
    {
        this.draftSharingUsername = draftSharingUsername;
    }

    public void setExtra(String extra)
    {
        this.extra = extra;
    }

    @StrutsParameter
    public void setFooterSpaceKey(String spaceKey)
    {
        this.footerSpaceKey = spaceKey;
    }

    @StrutsParameter
    public void setHeaderSpaceKey(String spaceKey)
    {
        this.headerSpaceKey = spaceKey;
    }

    @StrutsParameter
    public void setLogoFromTheme(String logoFromTheme)
    {
        this.logoFromTheme = logoFromTheme;
    }

    @StrutsParameter
    public void setLogoTargetSpaceKey(String logoTargetSpaceKey)
    {
        this.logoTargetSpaceKey = logoTargetSpaceKey;
    }

    @StrutsParameter
    public void setMasterSpaceKey(String spaceKey)
    {
        this.masterSpaceKey = spaceKey;
    }

    @StrutsParameter
    public void setMenuSpaceKey(String spaceKey)
    {
        this.menuSpaceKey = spaceKey;
    }

    @StrutsParameter
    public void setPageNumbersEnabled(String pageNumbersEnabled)
    {
        this.pageNumbersEnabled = pageNumbersEnabled;
    }

    @StrutsParameter
    public void setPublisherGroups(String publisherGroups)
    {
        this.publisherGroups = publisherGroups;
    }

    @StrutsParameter
    public void setQuickSearchSpaceOnly(String quickSearchSpaceOnly)
    {
        this.quickSearchSpaceOnly = quickSearchSpaceOnly;
    }

    @Override
    public void validate()
    {
        super.validate();

        // An error is added unless the user is a site administrator or can administer getSpace();
        // either right is enough. Any action error makes Struts' validation workflow return the
        // input result instead of running the action method.
        if (!Confluence.isConfluenceAdministrator()
                && !Confluence.canAdministerSpace(getSpace()))
            addActionError(getText("config.insufficient.permissions"));
    }
}
