/*
 * Stand-in for the Confluence host: the groups of the site and their members. Group names are
 * lower case and looked up without regard to case; members are held by user name.
 */
package com.atlassian.user;

import com.atlassian.user.impl.DefaultGroup;
import com.atlassian.user.search.page.Pager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class GroupManager {

	protected final Map<String, Group> groups = new ConcurrentHashMap<>();
	/** Per group name: the members' lower-case names to their names, in name order. */
	protected final Map<String, Map<String, String>> members = new ConcurrentHashMap<>();

	public Group getGroup(String name) {
		return name == null ? null : groups.get(name.trim().toLowerCase());
	}

	/** An existing group of that name is kept and returned. */
	public Group createGroup(String name) {
		return groups.computeIfAbsent(name.trim().toLowerCase(), DefaultGroup::new);
	}

	public synchronized void addMembership(Group group, User user) throws EntityException {
		memberMap(group).put(user.getName().toLowerCase(), user.getName());
	}

	public synchronized void removeMembership(Group group, User user) throws EntityException {
		memberMap(group).remove(user.getName().toLowerCase());
	}

	public synchronized boolean hasMembership(Group group, User user) {
		Map<String, String> names = group == null ? null : members.get(group.getName());
		return names != null && user != null && names.containsKey(user.getName().toLowerCase());
	}

	/** The members' user names, in alphabetical order. */
	public synchronized Pager<String> getMemberNames(Group group) throws EntityException {
		List<String> names = new ArrayList<>(memberMap(group).values());
		return names::iterator;
	}

	protected Map<String, String> memberMap(Group group) throws EntityException {
		if (group == null || getGroup(group.getName()) == null) {
			throw new EntityException("No such group: " + group);
		}
		return members.computeIfAbsent(group.getName(), name -> new TreeMap<>());
	}
}
