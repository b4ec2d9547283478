/*
 * Stores page layout settings sent from the page designer through the request's page wrapper.
 * execute passes the bound display options to setLayoutDisplayOptions in one call and answers with
 * a JSON success or error. overrideDefault, setLayoutPage and setContainerWidth each store one
 * setting from their own bound parameter. Struts fills the setters marked for binding before the
 * action method runs, and validate adds an error when the user cannot edit the page.
 */
package com.bravelix.themepress.actions;

import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.ThemePress;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class EditLayoutAction extends AbstractPageDesignActionSupport {
	/**
	 * Display options that execute passes unchanged as strings to setLayoutDisplayOptions.
	 */
	protected String bravelixAutomaticLayout;
	protected String bravelixBreadcrumbsDisplay;
	protected String bravelixCommentsDisplay;
	/**
	 * Read only by setContainerWidth, not by execute.
	 */
	protected String bravelixContentContainerDefaultWidth;
	/**
	 * The only display option bound as a boolean; it is the last argument to
	 * setLayoutDisplayOptions.
	 */
	protected boolean bravelixDeferLoadingLabels;
	protected String bravelixIgnoreSections;
	protected String bravelixLikesAndLabelsDisplay;
	protected String bravelixMetadataBannerDisplay;
	protected String bravelixPageInfoDisplay;
	protected String bravelixPageTitleDisplay;
	protected String bravelixPresentationMode;
	protected String bravelixSidebarDisplay;
	protected String bravelixToolbarDisplay;
	/**
	 * Name resolved by ThemePress.getArchitectPage in setLayoutPage.
	 */
	protected String layoutSelection;
	/**
	 * Value stored by overrideDefault; a missing parameter leaves it false.
	 */
	protected boolean overrideDefaultLayout;

	public EditLayoutAction() {
	}

	@Override
	public String execute() throws Exception {
		try {
			// The argument order must match setLayoutDisplayOptions, not the field order here; all
			// arguments but the last are strings, so swapping two would still compile.
			getPageWrapper().setLayoutDisplayOptions(
				getBravelixBreadcrumbsDisplay(),
				getBravelixMetadataBannerDisplay(),
				getBravelixPageTitleDisplay(),
				getBravelixPageInfoDisplay(),
				getBravelixLikesAndLabelsDisplay(),
				getBravelixCommentsDisplay(),
				getBravelixToolbarDisplay(),
				getBravelixSidebarDisplay(),
				getBravelixPresentationMode(),
				getBravelixAutomaticLayout(),
				getBravelixIgnoreSections(),
				isBravelixDeferLoadingLabels());
			// Success carries only the display action name, with null as the second argument.
			return setJSONSuccess("display", null);
		}
	  	catch (Exception ex) {
			// Unlike the other design actions, a failure here is returned only as a JSON error and
			// is not recorded as an action error.
			return setJSONError(ex.getMessage());
		}
	}

	public String getBravelixAutomaticLayout() {
		return bravelixAutomaticLayout;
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

	public String getBravelixIgnoreSections() {
		return bravelixIgnoreSections;
	}

	public String getBravelixLikesAndLabelsDisplay() {
		return bravelixLikesAndLabelsDisplay;
	}

	public String getBravelixMetadataBannerDisplay() {
		return bravelixMetadataBannerDisplay;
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

	public String getBravelixSidebarDisplay() {
		return bravelixSidebarDisplay;
	}

	public String getBravelixToolbarDisplay() {
		return bravelixToolbarDisplay;
	}

	public String getLayoutSelection() {
		return layoutSelection;
	}

	public boolean isBravelixDeferLoadingLabels() {
		return bravelixDeferLoadingLabels;
	}

	public boolean isOverrideDefaultLayout() {
		return overrideDefaultLayout;
	}

	@PermittedMethods(HttpMethod.GET)
	public String overrideDefault() throws Exception {
		getPageWrapper().setOverrideLayout(isOverrideDefaultLayout());
		return SUCCESS;
	}

	@StrutsParameter
	public void setBravelixAutomaticLayout(String value) {
		this.bravelixAutomaticLayout = value;
	}

	@StrutsParameter
	public void setBravelixBreadcrumbsDisplay(String value) {
		this.bravelixBreadcrumbsDisplay = value;
	}

	@StrutsParameter
	public void setBravelixCommentsDisplay(String value) {
		this.bravelixCommentsDisplay = value;
	}

	@StrutsParameter
	public void setBravelixContentContainerDefaultWidth(String value) {
		this.bravelixContentContainerDefaultWidth = value;
	}

	@StrutsParameter
	public void setBravelixDeferLoadingLabels(boolean value) {
		this.bravelixDeferLoadingLabels = value;
	}

	@StrutsParameter
	public void setBravelixIgnoreSections(String value) {
		this.bravelixIgnoreSections = value;
	}

	@StrutsParameter
	public void setBravelixLikesAndLabelsDisplay(String value) {
		this.bravelixLikesAndLabelsDisplay = value;
	}

	@StrutsParameter
	public void setBravelixMetadataBannerDisplay(String value) {
		this.bravelixMetadataBannerDisplay = value;
	}

	@StrutsParameter
	public void setBravelixPageInfoDisplay(String value) {
		this.bravelixPageInfoDisplay = value;
	}

	@StrutsParameter
	public void setBravelixPageTitleDisplay(String value) {
		this.bravelixPageTitleDisplay = value;
	}

	@StrutsParameter
	public void setBravelixPresentationMode(String value) {
		this.bravelixPresentationMode = value;
	}

	@StrutsParameter
	public void setBravelixSidebarDisplay(String value) {
		this.bravelixSidebarDisplay = value;
	}

	@StrutsParameter
	public void setBravelixToolbarDisplay(String value) {
		this.bravelixToolbarDisplay = value;
	}

	@StrutsParameter
	public String setContainerWidth() throws Exception {
		// Uses the width bound from bravelixContentContainerDefaultWidth, so that parameter must
		// come with this request.
		getPageWrapper().setContainerWidth(getBravelixContentContainerDefaultWidth());
		// Answers through the inherited jsonSuccess rather than SUCCESS, unlike overrideDefault
		// and setLayoutPage.
		return jsonSuccess();
	}

	@PermittedMethods(HttpMethod.GET)
	public String setLayoutPage() throws Exception {
		// The selection name is turned into a page by ThemePress.getArchitectPage before it is
		// stored as the layout page.
		getPageWrapper().setLayoutPage(
			ThemePress.getArchitectPage(getLayoutSelection()));
		return SUCCESS;
	}

	@StrutsParameter
	public void setLayoutSelection(String value) {
		layoutSelection = value;
	}

	@StrutsParameter
	public void setOverrideDefaultLayout(boolean value) {
		overrideDefaultLayout = value;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.canEdit(getPage())) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}
}
