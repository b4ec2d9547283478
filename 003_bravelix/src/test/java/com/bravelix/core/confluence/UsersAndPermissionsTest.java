/*
 * Checks the Confluence helper's user, group and permission calls against a freshly reset host
 * site. Before every test, site() creates two groups, two users and a space DOC whose staff group
 * may view and edit. Each permission check reads whoever was last set on
 * AuthenticatedUserThreadLocal, so the order of those set calls decides whose rights an assertion
 * sees. The space and page helpers store through the site's managers, so later lookups by key or
 * parent find what they made.
 */
package com.bravelix.core.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Site;

class UsersAndPermissionsTest {

	Space space;
	/**
	 * Both users are rebuilt by site() before each test, so changes one test makes to them do not
	 * reach another.
	 */
	ConfluenceUser alice, bob;

	@BeforeEach
	void site() throws Exception {
		// The reset must come first: without it, users left from an earlier test would make
		// createUser return null for the same name, as the duplicate check at the end of this
		// class shows.
		Site.reset();
		// Groups are made before users because createUser with an unknown group returns null
		// rather than creating the user.
		Confluence.getGroupManager().createGroup("staff");
		Confluence.getGroupManager().createGroup("writers");
		// alice is in both groups and bob only in staff; that difference is what the writers edit
		// restriction in the first test separates.
		alice = (ConfluenceUser) Confluence.createUser("alice", "Zoe Alice", "a@x", "pw", new String[] { "staff", "writers" });
		bob = (ConfluenceUser) Confluence.createUser("bob", "Bob Adams", "b@x", "pw", new String[] { "staff" });
		space = space("DOC");
		// Both rights go to the group rather than the users, so bob holds them only through staff
		// membership.
		for (String type : List.of("VIEWSPACE", "EDITSPACE")) {
			space.addPermission(SpacePermission.createGroupSpacePermission(type, space, "staff"));
		}
	}

	Space space(String key) {
		Space created = new Space(key);
		created.setName(key);
		// Saving through the space manager is what lets calls that take a space key, such as
		// canReadSpace("OPEN"), find the space.
		Confluence.getSpaceManager().saveSpace(created);
		return created;
	}

	/**
	 * Every page goes into the field space. The parent link is made before store, so
	 * getPermittedChildren on the parent returns the child.
	 */
	Page page(String title, Page parent) {
		Page page = new Page();
		page.setTitle(title);
		page.setSpace(space);
		if (parent != null) {
			parent.addChild(page);
		}
		return Confluence.getPageManager().store(page);
	}

	@Test
	void editRestrictionsStayOnThePageAndViewRestrictionsReachDescendants() {
		Page guide = page("Guide", null);
		Page chapter = page("Chapter", guide);
		// The edit restriction is set on the child only; guide stays editable for bob, so edit
		// restrictions do not spread to the parent.
		Confluence.syncEditPermissionsGroups(chapter, List.of("writers"));
		AuthenticatedUserThreadLocal.set(bob);
		assertTrue(Confluence.canRead(chapter));
		assertFalse(Confluence.canEdit(chapter));
		assertTrue(Confluence.canEdit(guide));
		AuthenticatedUserThreadLocal.set(alice);
		assertTrue(Confluence.canEdit(chapter));

		// A view restriction on guide alone also hides chapter from bob, because view restrictions
		// reach descendants.
		Confluence.syncViewPermissionsUsers(guide, List.of("alice"));
		assertEquals("[\"alice\"]", Confluence.getViewPermissionsUserString(guide));
		assertEquals("[\"writers\"]", Confluence.getEditPermissionsGroupString(chapter));
		assertEquals(List.of(chapter), Confluence.getPermittedChildren(guide));
		AuthenticatedUserThreadLocal.set(bob);
		assertFalse(Confluence.canRead(chapter));
		// With guide hidden, bob sees no top-level pages in the space; an empty list then lifts
		// the restriction.
		assertTrue(Confluence.getPermittedChildren(space).isEmpty());
		Confluence.syncViewPermissionsUsers(guide, List.of());
		assertEquals(List.of(guide), Confluence.getPermittedChildren(space));
	}

	@Test
	void spaceAdministrationIsTheSpacesOwnPermission() throws Exception {
		// A user grant of SETSPACEPERMISSIONS is enough for canAdministerSpace but does not make
		// alice a site administrator.
		space.addPermission(SpacePermission.createUserSpacePermission("SETSPACEPERMISSIONS", space, alice));
		Confluence.addUserToGroup(bob, "confluence-administrators");
		AuthenticatedUserThreadLocal.set(alice);
		assertTrue(Confluence.canAdministerSpace("DOC"));
		assertFalse(Confluence.isConfluenceAdministrator());
		AuthenticatedUserThreadLocal.set(bob);
		assertTrue(Confluence.isConfluenceAdministrator());
		// Being in confluence-administrators does not give bob ADMINISTER on the space.
		assertFalse(Confluence.hasPermission(Permission.ADMINISTER, space));

		List<String> granted = List.of("VIEWSPACE", "COMMENT");
		// "Staff" differs in case from the created "staff" group and still matches, so group names
		// compare ignoring case.
		assertTrue(Confluence.hasSpacePermissionForGroup("VIEWSPACE", space, "Staff"));
		// bob has VIEWSPACE through staff but no COMMENT, so the all-of check fails until both are
		// granted.
		assertFalse(Confluence.hasAllSpacePermissions(granted, space, bob));
		Confluence.grantSpacePermissions(granted, space, bob);
		assertTrue(Confluence.hasAllSpacePermissions(granted, space, bob));
		assertTrue(Confluence.hasSpacePermissionAsUser("COMMENT", space, bob));
		// EDITSPACE comes to bob only through staff, so this user-only check ignores group grants.
		assertFalse(Confluence.hasSpacePermissionAsUser("EDITSPACE", space, bob));
		// alice holds her direct SETSPACEPERMISSIONS grant and bob his direct grants; they are
		// expected in that order.
		assertEquals(List.of(alice, bob), Confluence.getUsersWithSpacePermissions(space));
	}

	@Test
	void anonymousUsersSeeOnlyWhatIsOpenToAnyone() {
		Space open = space("OPEN");
		// A space permission with neither a group nor a user opens the space to anyone, including
		// anonymous visitors.
		open.addPermission(new SpacePermission("VIEWSPACE", open, null, null));
		// Home lives in DOC, the field space, not in OPEN.
		Page home = page("Home", null);
		// A null current user counts as anonymous.
		AuthenticatedUserThreadLocal.set(null);
		assertTrue(Confluence.isAnonymousUser());
		assertNull(Confluence.getUsername());
		assertEquals(List.of(open), Confluence.getViewableSpaces());
		assertFalse(Confluence.canRead(home));
		assertTrue(Confluence.canReadSpace("OPEN"));
		assertFalse(Confluence.canEdit("OPEN"));
		// With no user, the time zone falls back to the JVM default.
		assertEquals(java.util.TimeZone.getDefault().getID(), Confluence.getUserTimeZone().getID());
		AuthenticatedUserThreadLocal.set(bob);
		// bob reads DOC through staff and OPEN through its open grant.
		assertEquals(List.of(space, open), Confluence.getViewableSpaces());
		Confluence.setUserTimeZone(bob, com.atlassian.confluence.core.TimeZone.getInstance("Asia/Tokyo"));
		assertEquals("Asia/Tokyo", Confluence.getUserTimeZone().getID());
	}

	@Test
	void groupMembershipNeedsExistingGroupsAndUsers() throws Exception {
		// An unknown group makes creation fail, and no half-made user is left behind.
		assertNull(Confluence.createUser("carol", "Carol", "c@x", "pw", new String[] { "nobody" }));
		assertNull(Confluence.getUser("carol"));
		// "ALICE" clashes with the existing alice, so user names compare ignoring case. A null
		// groups array is accepted.
		assertNull(Confluence.createUser("ALICE", "Other", "o@x", "pw", null));
		// A missing group makes addUserToGroup throw rather than return quietly.
		assertThrows(EntityException.class, () -> Confluence.addUserToGroup(bob, "nobody"));
		assertTrue(Confluence.isGroupMember(alice, "WRITERS"));
		assertFalse(Confluence.isGroupMember(bob, "writers"));
		assertFalse(Confluence.isGroupMember(null, "writers"));
		AuthenticatedUserThreadLocal.set(bob);
		// The list form checks the current user against the listed groups; bob is in staff but not
		// in writers.
		assertTrue(Confluence.isGroupMember(List.of("writers", "staff")));

		Confluence.removeUserFromGroup(bob, "staff");
		Confluence.addUserToGroup(bob, "writers");
		Confluence.getUserAccessor().deactivateUser(alice);
		// writers now holds bob and the deactivated alice. false leaves alice out, while true
		// keeps her.
		List<User> members = Confluence.getGroupMembers(Confluence.getGroup("writers"), false);
		assertEquals(List.of(bob), members);
		members = Confluence.getGroupMembers(Confluence.getGroup("writers"), true);
		// Sorting by full name puts "Bob Adams" before "Zoe Alice".
		members.sort(new UserFullNameSortOrder());
		assertEquals(List.of(bob, alice), members);

		Confluence.setPassword(bob, "secret");
		// The new password works with "BOB" because the user name matches ignoring case, and the
		// old password no longer works.
		assertTrue(Confluence.getUserAccessor().authenticate("BOB", "secret"));
		assertFalse(Confluence.getUserAccessor().authenticate("bob", "pw"));
	}
}
