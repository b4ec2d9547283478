/*
 * Carries the request parameters that locate and change one element of a page design: layer,
 * column, block, element, container, a name and value pair, and the optional after, duplicate and
 * reload flags. Struts fills each field through its annotated setter, and subclasses read the
 * values back through the getters. Edit permission is checked by the inherited page validation.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public abstract class AbstractPageDesignActionSupport extends
		AbstractPageEditAction {

	protected String layerId;
	protected String columnId;
	protected String blockId;
	protected String elementType;
	protected String elementId;
	protected String focusId;
	protected String containerName;
	protected String name;
	protected String value;
	protected String after;
	/**
	 * Only tested for presence through isDuplicateSet; its content is not read in this class.
	 */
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

	public String getContainerName() {
		return containerName;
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

	/**
	 * True only when the after parameter holds a value, as judged by BravelixString.isSet.
	 */
	public boolean isAfterSet() {
		return BravelixString.isSet(getAfter());
	}

	/**
	 * True only when the duplicate parameter holds a value, as judged by BravelixString.isSet.
	 */
	public boolean isDuplicateSet() {
		return BravelixString.isSet(getDuplicate());
	}

	public boolean isReload() {
		return reload;
	}

	@StrutsParameter
	public void setAfter(String after) {
		this.after = after;
	}

	@StrutsParameter
	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}

	@StrutsParameter
	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}

	@StrutsParameter
	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	@StrutsParameter
	public void setDuplicate(String duplicate) {
		this.duplicate = duplicate;
	}

	@StrutsParameter
	public void setElementId(String elementId) {
		this.elementId = elementId;
	}

	@StrutsParameter
	public void setElementType(String elementType) {
		this.elementType = elementType;
	}

	@StrutsParameter
	public void setFocusId(String focusId) {
		// Besides storing the id, this rebuilds the redirect URL from getPage() at the moment
		// Struts applies the parameter, so the page must already be resolvable then; a null
		// focusId still yields a URL ending in "#null" through string concatenation.
		this.focusId = focusId;
		// redirect back to the page, scrolled to the focused element
		setUrl(Confluence.getPageURL(getPage(), false) + "#" + getFocusId());
	}

	@StrutsParameter
	public void setLayerId(String layerId) {
		this.layerId = layerId;
	}

	@StrutsParameter
	public void setName(String name) {
		this.name = name;
	}

	@StrutsParameter
	public void setReload(boolean reload) {
		this.reload = reload;
	}

	@StrutsParameter
	public void setValue(String value) {
		this.value = value;
	}

}
