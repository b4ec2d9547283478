/* Stand-in for the Confluence host: the download paths each user has been let fetch. */
package com.atlassian.confluence.security;

import com.atlassian.user.User;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GateKeeper {

	/** Path to the names of the users let through; the empty name stands for anonymous. */
	protected final Map<String, Set<String>> keys = new ConcurrentHashMap<>();

	public void addKey(String path, User user) {
		keys.computeIfAbsent(path, p -> ConcurrentHashMap.newKeySet()).add(user == null ? "" : user.getName());
	}

	/** Whether the user (null: anonymous) has been let fetch the path. */
	public boolean isAllowed(String path, User user) {
		return keys.getOrDefault(path, Set.of()).contains(user == null ? "" : user.getName());
	}
}
