/*
 * Stand-in for the Confluence host: the view and edit restrictions set on pages and blog posts.
 * A historical version has the restrictions of its current version.
 */
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentPermissionManager {

	protected final Map<Long, List<ContentPermission>> permissions = new ConcurrentHashMap<>();

	/** The restrictions of one type set on the content itself (not those of its ancestors). */
	public List<ContentPermission> getContentPermissions(ContentEntityObject content, String type) {
		List<ContentPermission> found = new ArrayList<>();
		for (ContentPermission permission : permissions.getOrDefault(key(content), List.of())) {
			if (permission.getType().equals(type)) {
				found.add(permission);
			}
		}
		return found;
	}

	/** Replaces the content's restrictions of one type; an empty list lifts them. */
	public synchronized void setContentPermissions(ContentEntityObject content, String type,
			List<ContentPermission> replacement) {
		List<ContentPermission> all = new ArrayList<>(permissions.getOrDefault(key(content), List.of()));
		all.removeIf(permission -> permission.getType().equals(type));
		all.addAll(replacement);
		permissions.put(key(content), all);
	}

	protected long key(ContentEntityObject content) {
		return content.getLatestVersion().getId();
	}
}
