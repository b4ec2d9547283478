/* Stand-in for the Confluence host: which users watch which spaces and pages. */
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationManager {

	private final Set<String> watches = ConcurrentHashMap.newKeySet();

	/** The host's watch actions call this: the user watches the space, or only the page when one is given. */
	public void addSpaceNotification(User user, Space space, AbstractPage page) {
		watches.add(watchKey(user, space, page));
	}

	/** The host's unwatch actions call this: the user stops watching the space, or only the page when one is given. */
	public void removeSpaceNotification(User user, Space space, AbstractPage page) {
		watches.remove(watchKey(user, space, page));
	}

	/** With a page, whether the user watches that page or its space; without, whether the user watches the space. */
	public boolean isUserWatchingPageOrSpace(User user, Space space, AbstractPage page) {
		if (user == null) {
			return false;
		}
		if (page != null && watches.contains(watchKey(user, page.getSpace(), page))) {
			return true;
		}
		Space watched = space != null ? space : page == null ? null : page.getSpace();
		return watched != null && watches.contains(watchKey(user, watched, null));
	}

	private static String watchKey(User user, Space space, AbstractPage page) {
		return user.getName() + "/" + (space == null ? "" : space.getKey()) + "/" + (page == null ? "" : page.getId());
	}
}
