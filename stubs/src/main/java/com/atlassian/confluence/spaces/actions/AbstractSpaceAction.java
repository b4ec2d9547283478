/* Stand-in for the Confluence host: the base of actions about one space, named by the request parameter "key". */
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.spring.container.ContainerManager;

public class AbstractSpaceAction extends ConfluenceActionSupport {

	protected String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/** The space of the key; null when there is none. */
	public Space getSpace() {
		return key == null ? null : ((SpaceManager) ContainerManager.getComponent("spaceManager")).getSpace(key);
	}
}
