/*
 * Copies the current page or blog post into a new mobile-phone version in the same space. validate
 * requires a page wrapper, create permission on the space, and no existing mobile version. execute
 * takes the mobile title from the wrapper and reuses the original storage-format body. It creates
 * the copy, then copies the attachments onto it.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.model.PageWrapper;
import com.bravelix.themepress.model.SpaceWrapper;

import java.util.Calendar;

public class CreateMobileVersionAction extends ThemePressActionSupport {

    /**
     * The new mobile page
     */
    protected AbstractPage newPage;

    public String execute() throws Exception {
        String mobileTitle = PageWrapper.get(getPage()).getMobilePhonePageTitle();
        String storageFormat = Confluence.getBodyAsString(getPage());
        SpaceWrapper spaceWrapper = SpaceWrapper.get(getSpaceKey());
        // Blogs become a blog post dated with the current time. Other content becomes a page under
        // the space's mobile page root, which is fetched or created through the space wrapper.
        newPage = Confluence.isBlog(getPage())
                ? Confluence.createBlogPost(getSpace(), mobileTitle, storageFormat, Calendar.getInstance())
                : Confluence.createPage(
                        getSpace(), mobileTitle, storageFormat, false, spaceWrapper.getOrCreateMobilePageRoot());
        // This must run after creation, since the new page is the copy target.
        Confluence.copyAttachments(getPage(), newPage);
        return "success";
    }

    public AbstractPage getNewPage() {
        return newPage;
    }

    public void setNewPage(AbstractPage newPage) {
        this.newPage = newPage;
    }

    public void validate() {
        super.validate();
        if (PageWrapper.get(getPage()) == null) {
            addActionError(getText("bravelix.config.insufficient.permissions"));
        }
        if (!Confluence.canCreate(getSpaceKey())) {
            addActionError(getText("bravelix.config.insufficient.permissions"));
        }
        // The null test comes first, so a missing wrapper that was already reported above does not
        // throw here.
        if (PageWrapper.get(getPage()) != null && PageWrapper.get(getPage()).getMobilePhoneVersion() != null) {
            addActionError(getText("bravelix.config.page.already.exists"));
        }
    }

}
