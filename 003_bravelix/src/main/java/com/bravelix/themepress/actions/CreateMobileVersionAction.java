/*
 * Creates a mobile copy of the current page or blog post in the same space on GET. The copy takes
 * its title from the page wrapper's mobile phone title, its body in storage format and its
 * attachments. validate checks first that a wrapper exists, the user can create in the space and
 * no mobile version exists yet.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.model.PageWrapper;
import com.bravelix.themepress.model.SpaceWrapper;

import java.util.Calendar;

public class CreateMobileVersionAction extends ThemePressActionSupport {
	protected AbstractPage newPage;
	
	@PermittedMethods({HttpMethod.GET})
	@Override
	public String execute() throws Exception {
		// Create the new page. 
		String mobileTitle = PageWrapper.get(
				getPage()).getMobilePhonePageTitle();
		String pageBodyAsStorageFormat = 
				Confluence.getBodyAsString(getPage());
		// The space wrapper is looked up on both paths, though only the page path uses it to
		// supply the parent.
		SpaceWrapper spaceWrapper = SpaceWrapper.get(getSpaceKey());
		// Blog posts become new blog posts dated now. Other pages become pages under the space's
		// mobile page root, with false passed as the fourth argument of createPage.
		newPage = Confluence.isBlog(getPage()) ? 
				Confluence.createBlogPost(getSpace(), mobileTitle, 
						pageBodyAsStorageFormat, Calendar.getInstance()) : 
				Confluence.createPage(getSpace(), mobileTitle, 
						pageBodyAsStorageFormat, false, 
						spaceWrapper.getOrCreateMobilePageRoot());	
		
		// Copy attachments.
		Confluence.copyAttachments(getPage(), newPage);
		
		return SUCCESS;
	}		
	
	public AbstractPage getNewPage() {
		return newPage;
	}
	
	public String getNewPageUrl() {
		return getPageUrl(getNewPage());
	}
	/**
	 * Public setter for newPage. The page execute creates is read back through getNewPage and
	 * getNewPageUrl.
	 */
	public void setNewPage(AbstractPage aNewPage) {
		newPage = aNewPage;
	}
	
	@Override
	public void validate() {
		super.validate();
		// A null wrapper and a missing create permission each add the same permission error, so
		// both may appear together.
		if (null == PageWrapper.get(getPage())) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
		if (!Confluence.canCreate(getSpaceKey())) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
		// The wrapper is null-checked before getMobilePhoneVersion is called, so a page with no
		// wrapper gets only the permission error and this check is skipped.
		if (null != PageWrapper.get(getPage()) &&
				null != PageWrapper.get(getPage()).getMobilePhoneVersion()) {
			addActionError(getText("bravelix.config.page.already.exists"));
		}
	}
}
