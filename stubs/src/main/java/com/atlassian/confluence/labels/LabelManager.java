/*
 * Stand-in for the Confluence host: the site's labels and what carries them. Each label is held once
 * per namespace and name, with an id; pages, blog posts, attachments and space descriptions carry
 * labels in their label lists. Space categories are labels in the "team" namespace on a space's
 * description. A user's favourites are the "favourite" label in that user's own namespace
 * ("my:" and the user name), on the content or on the space's description.
 */
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class LabelManager {

	public static final String FAVOURITE = "favourite";

	protected final AtomicLong nextId = new AtomicLong(10);
	protected final Map<String, Label> labels = new ConcurrentHashMap<>();

	/** The label with this name in the global namespace, or null when nothing ever carried it. */
	public Label getLabel(String name) {
		return getLabel(new Label(name));
	}

	/** The stored label equal to this one (same namespace and name), or null. */
	public Label getLabel(Label label) {
		return labels.get(label.getNamespace() + ":" + label.getName());
	}

	/** The global labels of these names that exist; unknown names are left out. */
	public List<Label> getLabels(List<String> names) {
		List<Label> found = new ArrayList<>();
		for (String name : names) {
			Label label = name == null || name.isBlank() ? null : getLabel(name);
			if (label != null && !found.contains(label)) {
				found.add(label);
			}
		}
		return found;
	}

	/** Puts the label on the labelled object once, and tells the listeners when it was not there yet. */
	public Label addLabel(Labelable labelled, Label label) {
		Label stored = labels.computeIfAbsent(label.getNamespace() + ":" + label.getName(), key -> {
			label.setId(nextId.incrementAndGet());
			return label;
		});
		if (!labelled.getLabels().contains(stored)) {
			labelled.getLabels().add(stored);
			publish(new LabelAddEvent(this, stored, labelled));
		}
		return stored;
	}

	public void removeLabel(Labelable labelled, Label label) {
		if (labelled.getLabels().remove(label)) {
			publish(new LabelRemoveEvent(this, label, labelled));
		}
	}

	/** The spaces whose description carries the label, by name. */
	public List<Space> getSpacesWithLabel(Label label) {
		List<Space> spaces = new ArrayList<>();
		for (Space space : spaceManager().getAllSpaces()) {
			if (space.getDescription().getLabels().contains(label)) {
				spaces.add(space);
			}
		}
		return spaces;
	}

	/** The label that marks a favourite of this user. */
	public static Label favouriteLabel(User user) {
		// Confluence puts a favourite in the personal namespace "my" and makes the user the
		// label's owner. This stub puts the user name into the namespace instead.
		return new Label(FAVOURITE, "my:" + user.getName());
	}

	/** The current content the user marked as a favourite, most recently changed first. */
	public List<ContentEntityObject> getFavouriteContent(User user) {
		Label favourite = favouriteLabel(user);
		List<ContentEntityObject> found = new ArrayList<>();
		for (ContentEntityObject entity : pageManager().getAllContent()) {
			if (entity.isLatestVersion() && entity.isCurrent() && entity.getLabels().contains(favourite)) {
				found.add(entity);
			}
		}
		found.sort((a, b) -> b.getLastModificationDate().compareTo(a.getLastModificationDate()));
		return found;
	}

	/** The spaces the user marked as a favourite, by name. */
	public List<Space> getFavouriteSpaces(User user) {
		return getSpacesWithLabel(favouriteLabel(user));
	}

	protected void publish(Object event) {
		EventPublisher publisher = (EventPublisher) ContainerManager.getComponent("eventPublisher");
		if (publisher != null) {
			publisher.publish(event);
		}
	}

	protected static SpaceManager spaceManager() {
		return (SpaceManager) ContainerManager.getComponent("spaceManager");
	}

	protected static PageManager pageManager() {
		return (PageManager) ContainerManager.getComponent("pageManager");
	}
}
