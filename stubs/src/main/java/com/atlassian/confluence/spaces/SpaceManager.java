/* Stand-in for the Confluence host: the spaces of the site, by key. */
package com.atlassian.confluence.spaces;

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

	public void removeSpace(Space space) {
		spaces.remove(space.getKey());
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
