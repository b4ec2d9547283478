/*
 * Holds the request parameters that locate a spot in a page design (layer, column, block, element,
 * container) together with the name and value to change, for page-edit subclasses to act on. Apart
 * from plain accessors, the is...Set methods turn the after and duplicate strings into flags
 * through BravelixString.isSet. Setting the focus id also rewrites the action's redirect URL, so
 * the response sends the browser back to the page anchored at that id.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;

public abstract class AbstractPageDesignActionSupport extends AbstractPageEditAction {
	protected String layerId;
	protected String columnId;
	protected String blockId;
	protected String elementType;
	protected String elementId;
	protected String focusId;
	protected String container;
	protected String name;
	protected String value;
	protected String after;
	protected String duplicate;
	protected boolean reload;

	public String getAfter() {
		return after;
	}

	public String getBlockId() {
		return blockId;
	}

	public String getColumnId() {
		return columnId;
	}

	public String getContainer() {
		return container;
	}

	public String getDuplicate() {
		return duplicate;
	}

	public String getElementId() {
		return elementId;
	}
	
	public String getElementType() {
		return elementType;
	}

	public String getFocusId() {
		return focusId;
	}

	public String getLayerId() {
		return layerId;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean isAfterSet() {
		return BravelixString.isSet(getAfter());
	}

	public boolean isDuplicateSet() {
		return BravelixString.isSet(getDuplicate());
	}

	public boolean isReload() {
		return reload;
	}

	public void setAfter(String aAfter) {
		after = aAfter;
	}

	public void setBlockId(String aBlockId) {
		blockId = aBlockId;
	}

	public void setColumnId(String aColumnId) {
		columnId = aColumnId;
	}

	public void setContainer(String aContainer) {
		container = aContainer;
	}

	public void setDuplicate(String aDuplicate) {
		duplicate = aDuplicate;
	}

	public void setElementId(String aElementId) {
		elementId = aElementId;
	}
	
	public void setElementType(String aElementType) {
		elementType = aElementType;
	}

	/**
	 * Setting the focus has a side effect: the redirect URL becomes the page URL plus a fragment,
	 * so a focus id of blk3 gives the page URL followed by #blk3. getPage() is read at the moment
	 * this setter runs, not when the action executes.
	 */
	public void setFocusId(String aFocusId) {
		focusId = aFocusId;
		String redirectUrl = Confluence.getPageURL(getPage(), false);
		redirectUrl += "#" + getFocusId();
		setUrl(redirectUrl);
	}

	public void setLayerId(String aLayerId) {
		layerId = aLayerId;
	}

	public void setName(String aName) {
		name = aName;
	}
	
	public void setReload(boolean aReload) {
		reload = aReload;
	}

	public void setValue(String aValue) {
		value = aValue;
	}

}
