/* Stand-in for the Confluence host: where a user's profile picture is served, under the context path. */
package com.atlassian.confluence.user.actions;

public class ProfilePictureInfo {

	public static final String DEFAULT_PICTURE = "/images/icons/profilepics/default.svg";
	public static final String ANONYMOUS_PICTURE = "/images/icons/profilepics/anonymous.svg";

	private final String uriReference;

	public ProfilePictureInfo(String uriReference) {
		this.uriReference = uriReference;
	}

	public String getUriReference() {
		return uriReference;
	}
}
