/*
 * Picks a child of the action's page, either at random or as the next child after a given current
 * page, and renders that child's blocks into a string exposed through getBody. Request parameters
 * bound by the annotated setters choose the mode, the label filter and which sections to render.
 * execute reads them, picks the page, writes its id back into currentPageId so the next request
 * can continue from it, and returns ERROR only when no page was picked. Animation and thumbnail
 * settings are only stored and exposed through getters here.
 */
package com.bravelix.themepress.toolkit.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.model.PageWrapper;
import com.bravelix.themepress.util.ThemePress;

import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class RenderRandomContentAction extends AbstractPageAction {

	protected String currentPageId;
	protected String labels;
	protected String body;
	protected String animation;
	protected String nonRandom;
	protected String displayThumbnails;
	protected String thumbnailWidth;
	protected String thumbnailHeight;
	protected String renderWithoutSections;
	protected String sectionNames;
	protected String rotatingExcerpt;

	protected List<AbstractPage> pages;

	public String execute() {
		// The id must refer to a Page, since a blog post fails this cast with ClassCastException.
		Page currentPage = (Page) Confluence
				.getPageOrBlogPost(getCurrentPageId());

		Page newPage = null;
		// In sequential mode the children are filtered by labels split on commas or spaces, and
		// the filtered list is kept in pages for the view.
		if (BravelixBoolean.booleanValue(getNonRandom())) {
			List children = Confluence
					.filterByLabels((List<AbstractPage>) (List) ThemePress
							.getChildren((Page) getPage()), BravelixString
							.splitCommaOrSpaceSeparated(labels));
			setPages(children);

			// Advance to the child after the current page, wrapping around
			int prev = children.indexOf(currentPage);
			if (!children.isEmpty()) {
				// indexOf gives -1 when the current page is not among the children, so the
				// increment selects index 0. With three children and the current page at index 2,
				// prev becomes 3 and wraps to 0.
				prev++;
				prev = (prev < children.size()) ? prev : 0;
				newPage = (Page) children.get(prev);
			}
		} else {
			// Random mode splits the same labels field on commas only and passes the current page
			// along to randomChild.
			newPage = ThemePress.randomChild((Page) getPage(), BravelixString
					.splitCommaSeparated(getLabelsParam()), currentPage);
		}

		// currentPageId and body stay unchanged here; in sequential mode this happens whenever no
		// child matches the labels.
		if (newPage == null) {
			return ERROR;
		}
		// Storing the chosen id makes that page the current one for the next call, which is how
		// the rotation advances.
		setCurrentPageId(newPage.getIdAsString());

		try {
			// The rendered block strings are joined with no separator, and renderWithoutSections
			// is parsed as a boolean before being passed on.
			String renderedContent = String.join("", PageWrapper.get(newPage)
					.renderBlocks(sectionNameList(), BravelixBoolean
							.booleanValue(getRenderWithoutSections())));
			setBody(renderedContent);
		} catch (Exception ex) {
			addActionError("Failed to render page section contents: " + newPage,
					ex);
		}
		return SUCCESS;
	}

	protected List<String> sectionNameList() {
		return BravelixString.splitCommaOrSpaceSeparated(getSectionNames());
	}

	public String getCurrentPageId() {
		return currentPageId;
	}

	@StrutsParameter
	public void setCurrentPageId(String currentPageId) {
		this.currentPageId = currentPageId;
	}

	/**
	 * Named getLabelsParam rather than getLabels, yet it returns the labels field set by
	 * setLabels.
	 */
	public String getLabelsParam() {
		return labels;
	}

	@StrutsParameter
	public void setLabels(String labels) {
		this.labels = labels;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getRenderWithoutSections() {
		return renderWithoutSections;
	}

	@StrutsParameter
	public void setRenderWithoutSections(String renderWithoutSections) {
		this.renderWithoutSections = renderWithoutSections;
	}

	public String getSectionNames() {
		return sectionNames;
	}

	@StrutsParameter
	public void setSectionNames(String sectionNames) {
		this.sectionNames = sectionNames;
	}

	public String getAnimation() {
		return animation;
	}

	@StrutsParameter
	public void setAnimation(String animation) {
		this.animation = animation;
	}

	public String getNonRandom() {
		return nonRandom;
	}

	@StrutsParameter
	public void setNonRandom(String nonRandom) {
		this.nonRandom = nonRandom;
	}

	public List<AbstractPage> getPages() {
		return pages;
	}

	public void setPages(List<AbstractPage> pages) {
		this.pages = pages;
	}

	public String getDisplayThumbnails() {
		return displayThumbnails;
	}

	@StrutsParameter
	public void setDisplayThumbnails(String displayThumbnails) {
		this.displayThumbnails = displayThumbnails;
	}

	public String getThumbnailWidth() {
		return thumbnailWidth;
	}

	@StrutsParameter
	public void setThumbnailWidth(String thumbnailWidth) {
		this.thumbnailWidth = thumbnailWidth;
	}

	public String getThumbnailHeight() {
		return thumbnailHeight;
	}

	@StrutsParameter
	public void setThumbnailHeight(String thumbnailHeight) {
		this.thumbnailHeight = thumbnailHeight;
	}

	public String getRotatingExcerpt() {
		return rotatingExcerpt;
	}

	@StrutsParameter
	public void setRotatingExcerpt(String rotatingExcerpt) {
		this.rotatingExcerpt = rotatingExcerpt;
	}
}
