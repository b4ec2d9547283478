/*
 * Shows and deletes entries of the Bravelix data store for one space. The view reads the store
 * through getValueMap, checks with isMap whether each value is a nested map, and orders keys with
 * sortKeys. delete removes the single entry named by the entry request parameter. validate accepts
 * Confluence administrators and administrators of the current space.
 */
package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.BravelixDataStore;
import com.bravelix.core.confluence.Confluence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

@AdminOnly
public class AuditBandanaAction extends AbstractSpaceAction {
	protected String entry;
	/**
	 * Loaded lazily by getValueMap and then kept for the rest of this action instance, so repeated
	 * calls from the view hit the store only once.
	 */
	protected Map valueMap;
	
	/**
	 * The entry parameter names the key to remove from the current space's store. No HTTP method
	 * restriction is declared on this method.
	 */
	public String delete() throws Exception {
		BravelixDataStore.removeSetting(getSpace(), getEntry());
		return SUCCESS;
	}
	
	@PermittedMethods({HttpMethod.GET})
	@Override
	public String execute() throws Exception {
		return super.execute();
	}
	
	public String getEntry() {
		return entry;
	}
	
	public Map getValueMap() {
		// A null result from the store is not cached, so the next call reads the store again.
		if (null == valueMap) {
			valueMap = BravelixDataStore.getDataStoreContents(getSpace());
		}
		return valueMap;
	}

	public boolean isMap(Object anObject) {
		return anObject instanceof Map;	
	}
		
	@StrutsParameter
	public void setEntry(String aEntry) {
		entry = aEntry;
	}	
	
	/**
	 * A null map gives an empty list. Otherwise the keys are copied and sorted in natural order,
	 * which needs them to be mutually comparable, for example all strings; mixed key types make
	 * Collections.sort throw ClassCastException.
	 */
	public List sortKeys(Map aMap) {
		if (aMap == null) {
			return new ArrayList();
		}
		List keys = new ArrayList(aMap.keySet());
		Collections.sort(keys);
		return keys;
	}
	
	@Override
	public void validate() {
		super.validate();
		// The permission error is added only when the user is neither a site administrator nor an
		// administrator of this space.
		if (!(Confluence.isConfluenceAdministrator()) &&
				!Confluence.canAdministerSpace(getSpace())) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}
}
