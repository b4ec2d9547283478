package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.ThemePress;

/**
 * Saves per-page layout settings: the display options, content width, layout page and layout
 * override flag.
 */
public class EditLayoutAction extends AbstractPageDesignActionSupport {

    /**
     * The page to use for laying out content
     */
    protected String layoutSelection;

    /**
     * Whether this page overrides the default layout or not
     */
    protected boolean overrideDefaultLayout;

    /**
     * The content container width for this page
     */
    protected String bravelixContentContainerDefaultWidth;

    /**
     * Whether the breadcrumbs are displayed or not
     */
    protected String bravelixBreadcrumbsDisplay;

    /**
     * Whether the page title is displayed or not
     */
    protected String bravelixPageTitleDisplay;

    /**
     * Whether the page info is displayed or not
     */
    protected String bravelixPageInfoDisplay;

    /**
     * Whether the likes and labels are displayed or not
     */
    protected String bravelixLikesAndLabelsDisplay;

    /**
     * Whether the comments are displayed or not
     */
    protected String bravelixCommentsDisplay;

    /**
     * Whether this page should be shown in presentation mode or not
     */
    protected String bravelixPresentationMode;

    /**
     * Sets the breadcrumb, title, info, likes and labels, comments and presentation mode display
     * options in a single call.
     */
    @Override
    public String execute() throws Exception {
        try {
            getPageWrapper()
                    .setLayoutDisplayOptions(
                            getBravelixBreadcrumbsDisplay(),
                            getBravelixPageTitleDisplay(),
                            getBravelixPageInfoDisplay(),
                            getBravelixLikesAndLabelsDisplay(),
                            getBravelixCommentsDisplay(),
                            getBravelixPresentationMode());
            // No element id comes back because the whole page display changes.
            return setJSONSuccess("display", null);
        } catch (Exception ex) {
            return setJSONError(ex.getMessage());
        }
    }

    public String getBravelixBreadcrumbsDisplay() {
        return bravelixBreadcrumbsDisplay;
    }

    public String getBravelixCommentsDisplay() {
        return bravelixCommentsDisplay;
    }

    public String getBravelixContentContainerDefaultWidth() {
        return bravelixContentContainerDefaultWidth;
    }

    public String getBravelixLikesAndLabelsDisplay() {
        return bravelixLikesAndLabelsDisplay;
    }

    public String getBravelixPageInfoDisplay() {
        return bravelixPageInfoDisplay;
    }

    public String getBravelixPageTitleDisplay() {
        return bravelixPageTitleDisplay;
    }

    public String getBravelixPresentationMode() {
        return bravelixPresentationMode;
    }

    /**
     * @return The page to use for laying out content
     */
    public String getLayoutSelection() {
        return layoutSelection;
    }

    /**
     * @return Whether this page overrides the default layout or not
     */
    public boolean isOverrideDefaultLayout() {
        return overrideDefaultLayout;
    }

    /**
     * Saves the submitted override flag, which decides whether this page replaces the default
     * layout.
     */
    public String overrideDefault() throws Exception {
        getPageWrapper().setOverrideLayout(isOverrideDefaultLayout());
        return "success";
    }

    public void setBravelixBreadcrumbsDisplay(String bravelixBreadcrumbsDisplay) {
        this.bravelixBreadcrumbsDisplay = bravelixBreadcrumbsDisplay;
    }

    public void setBravelixCommentsDisplay(String bravelixCommentsDisplay) {
        this.bravelixCommentsDisplay = bravelixCommentsDisplay;
    }

    public void setBravelixContentContainerDefaultWidth(String bravelixContentContainerDefaultWidth) {
        this.bravelixContentContainerDefaultWidth = bravelixContentContainerDefaultWidth;
    }

    public void setBravelixLikesAndLabelsDisplay(String bravelixLikesAndLabelsDisplay) {
        this.bravelixLikesAndLabelsDisplay = bravelixLikesAndLabelsDisplay;
    }

    public void setBravelixPageInfoDisplay(String bravelixPageInfoDisplay) {
        this.bravelixPageInfoDisplay = bravelixPageInfoDisplay;
    }

    public void setBravelixPageTitleDisplay(String bravelixPageTitleDisplay) {
        this.bravelixPageTitleDisplay = bravelixPageTitleDisplay;
    }

    public void setBravelixPresentationMode(String bravelixPresentationMode) {
        this.bravelixPresentationMode = bravelixPresentationMode;
    }

    /**
     * The width is passed on as the submitted string.
     */
    public String setContainerWidth() throws Exception {
        getPageWrapper().setContainerWidth(getBravelixContentContainerDefaultWidth());
        return jsonSuccess();
    }

    /**
     * The selection is looked up as an architect page by its name before it is set as the layout
     * page.
     */
    public String setLayoutPage() throws Exception {
        getPageWrapper().setLayoutPage(ThemePress.getArchitectPage(getLayoutSelection()));
        return "success";
    }

    /**
     * Which layout should be used
     *
     * @param layoutSelection The layout to use
     */
    public void setLayoutSelection(String layoutSelection) {
        this.layoutSelection = layoutSelection;
    }

    /**
     * Whether this page will override the default layout
     */
    public void setOverrideDefaultLayout(boolean overrideDefaultLayout) {
        this.overrideDefaultLayout = overrideDefaultLayout;
    }

    @Override
    public void validate() {
        super.validate();
        // Every layout change needs edit permission on the page.
        if (!Confluence.canEdit(getPage())) {
            addActionError(getText("bravelix.config.insufficient.permissions"));
        }
    }
}
