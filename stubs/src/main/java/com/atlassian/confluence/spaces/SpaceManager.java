/* Stand-in for the Confluence host: the spaces of the site, by key. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.event.events.space.SpaceCreateEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.spring.container.ContainerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SpaceManager {

	protected final AtomicLong nextId = new AtomicLong(100);
	protected final Map<String, Space> spaces = new ConcurrentHashMap<>();

	public Space getSpace(String key) {
		return key == null ? null : spaces.get(key);
	}

	public void saveSpace(Space space) {
		if (space.getId() == 0) {
			space.setId(nextId.incrementAndGet());
		}
		spaces.put(space.getKey(), space);
	}

	/**
	 * Makes a space with a home page titled after it, stores both in the site's "pageManager"
	 * and publishes a SpaceCreateEvent; the description is kept as the body of its description.
	 */
	public Space createSpace(String key, String name, String description, SpaceType type) {
		if (getSpace(key) != null) {
			throw new IllegalArgumentException("A space with key " + key + " already exists");
		}
		Space space = new Space(key);
		space.setName(name);
		space.setSpaceType(type);
		space.getDescription().setBodyAsString(description);
		saveSpace(space);
		Page home = new Page();
		home.setSpace(space);
		home.setTitle(name + " Home");
		((PageManager) ContainerManager.getComponent("pageManager")).saveNewPage(home);
		space.setHomePage(home);
		Object publisher = ContainerManager.getComponent("eventPublisher");
		if (publisher instanceof EventPublisher) {
			((EventPublisher) publisher).publish(new SpaceCreateEvent(this, space));
		}
		return space;
	}

	/** All spaces, ordered by name. */
	public List<Space> getAllSpaces() {
		List<Space> all = new ArrayList<>(spaces.values());
		all.sort((a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName())));
		return all;
	}

	public Collection<String> getAllSpaceKeys(SpaceStatus status) {
		List<String> keys = new ArrayList<>();
		for (Space space : getAllSpaces()) {
			if (space.getSpaceStatus() == status) {
				keys.add(space.getKey());
			}
		}
		return keys;
	}
}
