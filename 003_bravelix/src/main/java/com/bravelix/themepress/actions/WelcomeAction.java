/*
 * Empty action that relies entirely on inherited Confluence action behaviour.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class WelcomeAction extends ConfluenceActionSupport
	{
	}
