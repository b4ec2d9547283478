/* Stand-in for the Confluence host: a space, with its key, name, description, home page and theme. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.SpacePermission;

import java.util.ArrayList;
import java.util.List;

public class Space extends ConfluenceEntityObject {

	protected String key;
	protected String name;
	protected Page homePage;
	/**
	 * Stays CURRENT, since this stub has no setter for it, unlike the host's Space, which can be
	 * archived.
	 */
	protected SpaceStatus spaceStatus = SpaceStatus.CURRENT;
	protected SpaceType spaceType = SpaceType.GLOBAL;
	protected final SpaceDescription description = new SpaceDescription();
	protected final List<SpacePermission> permissions = new ArrayList<>();

	public Space() {
	}

	public Space(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayTitle() {
		return name;
	}

	public Page getHomePage() {
		return homePage;
	}

	public void setHomePage(Page homePage) {
		this.homePage = homePage;
	}

	public SpaceStatus getSpaceStatus() {
		return spaceStatus;
	}

	public SpaceType getSpaceType() {
		return spaceType;
	}

	public void setSpaceType(SpaceType spaceType) {
		this.spaceType = spaceType;
	}

	public boolean isPersonal() {
		return spaceType == SpaceType.PERSONAL;
	}

	public SpaceDescription getDescription() {
		return description;
	}

	public List<SpacePermission> getPermissions() {
		return permissions;
	}

	public void addPermission(SpacePermission permission) {
		permission.setSpace(this);
		permissions.add(permission);
	}

	public String getUrlPath() {
		return "/display/" + key;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Space && key != null && key.equals(((Space) other).key);
	}

	@Override
	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}

	@Override
	public String toString() {
		return "space " + key;
	}
}
