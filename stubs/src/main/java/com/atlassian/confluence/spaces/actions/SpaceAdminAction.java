/* Stand-in for the Confluence host: a space administration screen. */
package com.atlassian.confluence.spaces.actions;

public class SpaceAdminAction extends AbstractSpaceAdminAction {
}
