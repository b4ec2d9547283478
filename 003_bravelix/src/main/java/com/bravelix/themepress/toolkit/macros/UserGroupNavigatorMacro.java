/*
 * Builds a list of users for an inline navigator and renders it through a Velocity template.
 * Members of each group in the comma-separated "groups" parameter are added in the parameter's
 * order, each group sorted by full name. Space editors can then be appended. The whole list is
 * re-sorted by full name only when sort-order is "name". Thumbnail height, width and margin are
 * parsed to integers with defaults before rendering.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.confluence.UserFullNameSortOrder;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixNumber;

import java.util.Collections;
import java.util.Map;

public class UserGroupNavigatorMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/user-group-navigator.vm";

	protected static final String SORT_ORDER_PARAM = "sort-order";

	protected static final String INCLUDE_INDIVIDUAL_EDITORS = "include-individual-editors";

	protected static final String SORT_NAME_VALUE = "name";

	protected static final String SORT_GROUP_VALUE = "group";

	protected static final String THUMBNAIL_HEIGHT_PARAM = "thumbnail-height";

	protected static final String THUMBNAIL_WIDTH_PARAM = "thumbnail-width";

	protected static final String THUMBNAIL_MARGIN_PARAM = "thumbnail-margin";

	@Override
	public String execute(Map params, String body, ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(params, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(params, body, conversionContext);
		// Insertion order matters: without the name sort, users appear group by group, then
		// editors.
		BravelixList<User> users = new BravelixList<User>();

		for (String groupName : macroContext.commaSeparatedListValue("groups")) {
			Group group = Confluence.getGroup(groupName);

			// A single unknown group name fails the whole macro instead of being skipped.
			if (group == null) {
				throw new MacroExecutionException("Unknown group: " + groupName);
			}

			BravelixList<User> groupUsers = Confluence.getGroupMembers(group, false);
			// Each group is sorted on its own before merging, so users already listed from an
			// earlier group keep their earlier position.
			Collections.sort(groupUsers, new UserFullNameSortOrder());
			users.ensureContains(groupUsers);
		}

		// Only users holding EDITSPACE in the current space are added. The contains check keeps
		// someone who is both a group member and an editor from appearing twice.
		if (macroContext.booleanValue(INCLUDE_INDIVIDUAL_EDITORS)) {
			for (User user : Confluence.getUsersWithSpacePermissions(macroContext.getSpace())) {
				if (Confluence.hasSpacePermissionAsUser("EDITSPACE", macroContext.getSpace(), user)
						&& !users.contains(user)) {
					users.add(user);
				}
			}
		}

		// Any other value, including "group" or no value, keeps the collected order.
		if (SORT_NAME_VALUE.equals(macroContext.stringValue(SORT_ORDER_PARAM))) {
			Collections.sort(users, new UserFullNameSortOrder());
		}

		macroContext.velocityContextAdd("users", users);
		// Thumbnail sizes default to the strings "256", "256" and "0" before parsing. An unset
		// width therefore reaches the template as 256.
		macroContext.velocityContextAdd(THUMBNAIL_HEIGHT_PARAM,
																																			  BravelixNumber.parseInteger(macroContext.stringValue(THUMBNAIL_HEIGHT_PARAM, "256")));
		macroContext.velocityContextAdd(THUMBNAIL_WIDTH_PARAM,
																																			  BravelixNumber.parseInteger(macroContext.stringValue(THUMBNAIL_WIDTH_PARAM, "256")));
		macroContext.velocityContextAdd(THUMBNAIL_MARGIN_PARAM,
																																			  BravelixNumber.parseInteger(
																													macroContext.stringValue(THUMBNAIL_MARGIN_PARAM, "0")));
		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	/**
	 * Declared inline to match the INLINE output type below.
	 */
	public boolean isInline() {
		return true;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
