/*
 * Gathers users from the comma-separated groups parameter and can add users who hold EDITSPACE in
 * the current space. It then passes the list and the thumbnail sizes to a Velocity template. Each
 * group's members are sorted by full name before ensureContains merges them into the combined
 * list. A sort-order of "name" re-sorts the whole list at the end.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.user.User;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.confluence.UserFullNameSortOrder;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixList;

import java.util.Map;

public class UserGroupNavigatorMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME =
		"theme-press/templates/macros/user-group-navigator.vm";
	protected static final String SORT_ORDER_PARAM = "sort-order";
	protected static final String INCLUDE_INDIVIDUAL_EDITORS =
			"include-individual-editors";
	protected static final String SORT_NAME_VALUE = "name";
	protected static final String SORT_GROUP_VALUE = "group";

	@Override
	public String execute(Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);

		BravelixList<User> users = new BravelixList<User>();
		for (String groupName : commaSeparatedListValue("groups")) {
			// An unknown group name aborts the whole render with an error naming it, instead of
			// skipping that group.
			if (Confluence.getGroup(groupName) == null) {
				throw new MacroExecutionException("Unknown group: " + groupName);
			}

			BravelixList<User> groupUsers = new BravelixList<User>();

			for (User user : Confluence.getGroupMembers(groupName)) {
				groupUsers.add(user);
			}

			// Ensure group is sorted.
			groupUsers.sort(new UserFullNameSortOrder());

			users.ensureContains(groupUsers);
		}

		// Candidates come from users holding any space permission, narrowed to those with
		// EDITSPACE. contains skips users already added through a group. Each user is cast to
		// ConfluenceUser, so the lookup must return that type or the cast throws.
		if (booleanValue(INCLUDE_INDIVIDUAL_EDITORS)) {
			for (User user : Confluence.getUsersWithSpacePermissions(getSpace())) {
				if (Confluence.hasSpacePermissionAsUser(
						"EDITSPACE",
						getSpace(), (ConfluenceUser) user)
						&& !users.contains(user)) {
					users.add((ConfluenceUser) user);
				}
			}
		}

		// Only the value "name" triggers the final sort. "group" or any other value keeps the
		// assembled order.
		if (SORT_NAME_VALUE.equals(stringValue(SORT_ORDER_PARAM))) {
			users.sort(new UserFullNameSortOrder());
		}

		velocityContextAdd("users", users);
		// Both thumbnail sizes pass 256 as the fallback value.
		velocityContextAdd("thumbnail-height", integerValue("thumbnail-height", 256));
		velocityContextAdd("thumbnail-width", integerValue("thumbnail-width", 256));

		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.INLINE;
	}
	
	@Override
	public boolean isInline() {
	    return true;
	}
	 
	@Override /* com.atlassian.confluence.macro.Macro */
	public OutputType getOutputType() {
	    return OutputType.INLINE;
	}
}
