/*
 * Theme file action that adds nothing to the behaviour of AbstractThemeFileAction.
 */
package com.bravelix.themepress.actions;

public class ViewFilesAction extends AbstractThemeFileAction {
}
