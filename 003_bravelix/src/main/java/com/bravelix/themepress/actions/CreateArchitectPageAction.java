/*
 * Looks up the space named by the targetSpace request parameter, then maps the architect page
 * title to one of five get-or-create calls on its wrapper. The resulting page is kept in newPage
 * for the view to read through getNewPage. A title that matches no branch leaves newPage unset,
 * yet still returns SUCCESS.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.Page;
import com.bravelix.themepress.model.SpaceWrapper;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

/**
 * Confluence Action for creating Architect pages in the target space. These are
 * special pages that are used by Theme Press to style the target space.
 */
public class CreateArchitectPageAction extends ArchitectAwarePageAction {
	
	protected Page newPage;
	protected String targetSpace;

	@Override
	public String execute() throws Exception {
		SpaceWrapper spaceWrapper = SpaceWrapper.get(getTargetSpace());
		// Matching is exact and case-sensitive, so ".bravelix.Menu" matches no branch.
		if (".bravelix.menu".equals(getArchitectPageTitle())) {
			newPage = spaceWrapper.getOrCreateMenu();
		} else if (".bravelix.header".equals(getArchitectPageTitle())) {
			newPage = spaceWrapper.getOrCreateHeader();
		} else if (".bravelix.footer".equals(getArchitectPageTitle())) {
			newPage = spaceWrapper.getOrCreateFooter();
		} else if (".bravelix.banner".equals(getArchitectPageTitle())) {
			newPage = spaceWrapper.getOrCreateBanner();
		} else if (".bravelix.layout".equals(getArchitectPageTitle())) {
			newPage = spaceWrapper.getOrCreateLayout();
		} 
		
		return SUCCESS;
	}

	public Page getNewPage() {
		return newPage;
	}

	public String getTargetSpace() {
		return targetSpace;
	}

	public void setNewPage(Page newPage) {
		this.newPage = newPage;
	}

	/**
	 * The annotation lets the request set targetSpace; setNewPage lacks it.
	 */
	@StrutsParameter
	public void setTargetSpace(String targetSpace) {
		this.targetSpace = targetSpace;
	} 

}
