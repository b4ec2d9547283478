/* Stand-in for the Confluence host: how a piece of content is saved (a minor edit or not). */
package com.atlassian.confluence.core;

public class DefaultSaveContext {

	protected boolean minorEdit;

	public void setMinorEdit(boolean minorEdit) {
		this.minorEdit = minorEdit;
	}
}
