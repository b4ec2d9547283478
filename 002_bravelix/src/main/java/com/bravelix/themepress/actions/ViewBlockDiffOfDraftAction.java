/*
 * Builds an HTML diff between one block of a page and a user's draft of that page, exposed through
 * getBean. getDraft looks the draft up once and caches it. It refuses unless the caller is the
 * named draft owner or a Confluence administrator. validate reports an error when no draft is
 * available. execute then diffs a clone of the page whose body is replaced by the block macro's
 * body. Any exception during that step yields ERROR.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.diff.Differ;
import com.atlassian.confluence.diff.beans.ConfluenceDiffDraftBean;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.AbstractPageAwareAction;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.user.User;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.model.PageWrapper;

public class ViewBlockDiffOfDraftAction extends AbstractPageAwareAction
	implements Beanable {

    /**
     * Set only by a successful execute; null otherwise.
     */
    private ConfluenceDiffDraftBean bean;
    private DraftManager draftManager;
    private String blockId;
    private String username;
    private Draft draft;
    private Differ htmlDiffer;

    @Override
    public void validate() {
	if (getDraft() == null) {
	    addActionError("No draft could be found");
	}
    }

    public String execute() {
	try {
	    PageWrapper pageWrapper = PageWrapper.get(getPage());
	    MacroDefinition macroDefinition = pageWrapper.block(getBlockId());

	    // Diff only the block's body against the draft
	    Page pageFromBlock = (Page) getPage().clone();
	    // Replaces the clone's body so the diff covers just the block, not the whole page.
	    pageFromBlock.setBodyAsString(macroDefinition.getBody().toString());
	    // Reads the cached field directly, so it relies on validate having called getDraft first.
	    bean = new ConfluenceDiffDraftBean(pageFromBlock, draft,
		    htmlDiffer);
	    return SUCCESS;
	} catch (Exception e) {
	    return ERROR;
	}
    }

    public Draft getDraft() {
	// A null result is not cached, so a later call repeats the permission check and lookup.
	if (draft == null) {
	    User currentUser = getRemoteUser();
	    // Non-administrators may only see their own draft; an anonymous user or a different name
	    // returns null.
	    if ((currentUser == null
		    || !currentUser.getName().equals(getUsername()))
		    && !Confluence.isConfluenceAdministrator()) {
		return null;
	    }
	    draft = draftManager.findDraft(getPageId(), getUsername(),
		    getPage().getType(), getSpaceKey());
	}

	return draft;
    }

    public ConfluenceDiffDraftBean getBean() {
	return bean;
    }

    public void setDraftManager(DraftManager draftManager) {
	this.draftManager = draftManager;
    }

    public String getUsername() {
	// Resolves the bound name through the user accessor, so an unknown name yields null and the
	// draft lookup then uses a null user name.
	User user = userAccessor.getUserByName(username);
	return (user != null) ? user.getName() : null;
    }

    public void setUsername(String username) {
	this.username = username;
    }

    public String getBlockId() {
	return blockId;
    }

    public void setBlockId(String blockId) {
	this.blockId = blockId;
    }

    public void setHtmlDiffer(Differ htmlDiffer) {
	this.htmlDiffer = htmlDiffer;
    }
}
