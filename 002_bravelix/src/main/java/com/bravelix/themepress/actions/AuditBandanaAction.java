package com.bravelix.themepress.actions;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.bravelix.core.confluence.BravelixBandanaManager;
import com.bravelix.core.confluence.Confluence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Lists and deletes Bandana entries stored for one space. Access requires Confluence or space
 * administration.
 */
public class AuditBandanaAction extends AbstractSpaceAction {
	protected String entry;
	protected Map valueMap;

	/**
	 * Delete the specified entry
	 */
	public String delete() throws Exception {
		BravelixBandanaManager.deleteEntry(getSpace(), getEntry());
		return SUCCESS;
	}

	/**
	 * Return the entry specified
	 * 
	 * @return the entry
	 */
	public String getEntry() {
		return this.entry;
	}

	public Map getValueMap() {
		if (this.valueMap == null) {
			// Loaded once per action instance; later calls reuse the same map.
			this.valueMap = BravelixBandanaManager.getBandanaContents(getSpace());
		}
		return this.valueMap;
	}

	/**
	 * Check if anObject is a map
	 */
	public boolean isMap(Object anObject) {
		return anObject instanceof Map;
	}

	/**
	 * Set the entry
	 * 
	 * @param aEntry
	 *            the entry to set
	 */
	public void setEntry(String aEntry) {
		this.entry = aEntry;
	}

	/**
	 * Return key names in aMap, sorted
	 */
	public List sortKeys(Map aMap) {
		// A null map yields an empty list instead of throwing.
		if (aMap == null) {
			return new ArrayList();
		}
		List sortedKeys = new ArrayList(aMap.keySet());
		// The keys must be mutually comparable, or Collections.sort throws ClassCastException.
		Collections.sort(sortedKeys);
		return sortedKeys;
	}

	@Override
	public void validate() {
		super.validate();
		// Passing needs either right: Confluence administrator or administrator of this space.
		if (!Confluence.isConfluenceAdministrator() && !Confluence.canAdministerSpace(getSpace())) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}
}
