/* Stand-in for the Confluence host: the categories of spaces, which are "team" labels on their descriptions. */
package com.atlassian.confluence.labels;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.spring.container.ContainerManager;

import java.util.ArrayList;
import java.util.List;

public class SpaceLabelManager {

	/** The team labels of the space, by name; none for an unknown space. */
	public List<Label> getTeamLabelsOnSpace(String spaceKey) {
		List<Label> team = new ArrayList<>();
		Space space = ((SpaceManager) ContainerManager.getComponent("spaceManager")).getSpace(spaceKey);
		if (space != null) {
			for (Label label : space.getDescription().getLabels()) {
				if (Label.TEAM.equals(label.getNamespace())) {
					team.add(label);
				}
			}
		}
		team.sort((a, b) -> a.getName().compareTo(b.getName()));
		return team;
	}
}
