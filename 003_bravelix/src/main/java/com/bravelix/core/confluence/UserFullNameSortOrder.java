package com.bravelix.core.confluence;

import com.atlassian.user.User;

import java.util.Comparator;

/**
 * Orders users by full name without regard to case, then by user name; a user with no full name
 * sorts by user name.
 */
public class UserFullNameSortOrder implements Comparator<User> {

	@Override
	public int compare(User user1, User user2) {
		int order = fullName(user1).compareToIgnoreCase(fullName(user2));
		// Equal full names, ignoring case, fall back to user names so the order stays fixed among
		// them.
		return order != 0 ? order : user1.getName().compareToIgnoreCase(user2.getName());
	}

	protected String fullName(User user) {
		// Only a null full name falls back; an empty full name sorts before every other name.
		return user.getFullName() == null ? user.getName() : user.getFullName();
	}
}
