/*
 * Builds a diff bean comparing one block of a page with a user's draft of that page. validate
 * loads the draft through getDraft. execute copies the block's body into a clone of the page and
 * wraps the clone, the draft and the HTML differ in a ConfluenceDiffDraftBean. getBean exposes
 * that bean as the action's output.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.diff.Differ;
import com.atlassian.confluence.diff.beans.ConfluenceDiffDraftBean;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.AbstractPageAwareAction;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.user.User;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.model.PageWrapper;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ViewBlockDiffOfDraftAction extends
	AbstractPageAwareAction implements Beanable {

	private ConfluenceDiffDraftBean bean;
	private DraftManager draftManager;
	private String blockId;
	private String username;
	private Draft draft;
	private Differ htmlDiffer;

	@Override
	public void validate() {
		// getDraft stores the draft in the draft field, and execute reads that field directly, so
		// execute depends on validate having run first.
		if (getDraft() == null) {
			addActionError("No draft could be found");
		}
	}

	public String execute() {
		try {
			MacroDefinition block =
				PageWrapper.get(getPage()).block(getBlockId());
			// The body is replaced on a clone rather than on the page returned by getPage.
			Page page = (Page) getPage().clone();
			page.setBodyAsString(block.getBody().toString());
			bean = new ConfluenceDiffDraftBean(page, draft, htmlDiffer);
			return SUCCESS;
		}
		catch (Exception e) {
			return "error";
		}
	}

	public Draft getDraft() {
		if (draft == null) {
			ConfluenceUser owner = Confluence.getConfluenceUser(getUsername());
			// Only the owner or a Confluence administrator may view another user's draft. The null
			// return is not stored, so the check runs again on every call.
			if (owner != null && !owner.equals(getAuthenticatedUser())
					&& !Confluence.isConfluenceAdministrator()) {
				return null;
			}
			// When the username matches no user, owner is null and findDraft is still called with
			// null.
			draft = draftManager.findDraft(getPageId(), owner, getPage().getType(), getSpaceKey());
		}
		return draft;
	}

	@Override
	public ConfluenceDiffDraftBean getBean() {
		return bean;
	}

	public void setDraftManager(DraftManager draftManager) {
		this.draftManager = draftManager;
	}

	public String getUsername() {
		// Resolves the raw parameter through userAccessor, so an unknown name yields null rather
		// than the submitted text.
		User user = userAccessor.getUserByName(username);
		return user != null ? user.getName() : null;
	}

	@StrutsParameter
	public void setUsername(String username) {
		this.username = username;
	}

	public String getBlockId() {
		return blockId;
	}

	@StrutsParameter
	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}

	@StrutsParameter
	public void setHtmlDiffer(Differ htmlDiffer) {
		this.htmlDiffer = htmlDiffer;
	}

}
