/*
 * Stand-in for the Confluence host: the users of the site with their passwords, their property
 * sets (profile fields, preferences, plug-in data) and whether they are deactivated. User names
 * are looked up without regard to case.
 */
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UserAccessor {

	/** The keys of the profile fields in a user's property set start with this. */
	public static final String PROFILE_PREFIX = "confluence.user.profile.";
	/** A user's own picture, as a path under the context path. */
	public static final String PICTURE_KEY = "confluence.user.picture";

	protected final Map<String, ConfluenceUserImpl> users = new ConcurrentHashMap<>();
	protected final Map<String, String> passwords = new ConcurrentHashMap<>();
	protected final Map<String, PropertySet> propertySets = new ConcurrentHashMap<>();
	protected final Set<String> deactivated = ConcurrentHashMap.newKeySet();

	/** Null when the name is blank or already taken. */
	public synchronized ConfluenceUser createUser(String name, String fullName, String email, String password) {
		if (name == null || name.isBlank() || getUserByName(name) != null) {
			return null;
		}
		ConfluenceUserImpl user = new ConfluenceUserImpl(name.trim(), fullName, email);
		users.put(user.getLowerName(), user);
		passwords.put(user.getLowerName(), password == null ? "" : password);
		return user;
	}

	public ConfluenceUser getUserByName(String name) {
		return name == null ? null : users.get(name.trim().toLowerCase());
	}

	public ConfluenceUser getUserByKey(UserKey key) {
		for (ConfluenceUser user : users.values()) {
			if (user.getKey().equals(key)) {
				return user;
			}
		}
		return null;
	}

	public void alterPassword(User user, String password) throws EntityException {
		known(user);
		passwords.put(user.getName().toLowerCase(), password);
	}

	/** True when the user exists, is not deactivated and the password is the user's. */
	public boolean authenticate(String name, String password) {
		ConfluenceUser user = getUserByName(name);
		return user != null && !isDeactivated(user) && password != null
				&& password.equals(passwords.get(user.getLowerName()));
	}

	public boolean isDeactivated(User user) {
		return user != null && deactivated.contains(user.getName().toLowerCase());
	}

	public void deactivateUser(User user) throws EntityException {
		known(user);
		deactivated.add(user.getName().toLowerCase());
	}

	/** Null for an unknown user. */
	public PropertySet getPropertySet(User user) {
		if (user == null || getUserByName(user.getName()) == null) {
			return null;
		}
		return propertySets.computeIfAbsent(user.getName().toLowerCase(), name -> {
			PropertySet properties = new MemoryPropertySet();
			properties.init(new HashMap<>(), new HashMap<>());
			return properties;
		});
	}

	public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
		return new ConfluenceUserPreferences(getPropertySet(user));
	}

	/** The user's own picture if one is set, else the default one; the anonymous one for no user. */
	public ProfilePictureInfo getUserProfilePicture(User user) {
		PropertySet properties = getPropertySet(user);
		if (properties == null) {
			return new ProfilePictureInfo(ProfilePictureInfo.ANONYMOUS_PICTURE);
		}
		String picture = properties.getString(PICTURE_KEY);
		return new ProfilePictureInfo(picture == null ? ProfilePictureInfo.DEFAULT_PICTURE : picture);
	}

	protected void known(User user) throws EntityException {
		if (user == null || getUserByName(user.getName()) == null) {
			throw new EntityException("No such user: " + user);
		}
	}
}
