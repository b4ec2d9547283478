/*
 * Lists the architect pages matching ".bravelix.grid" in space "themepressdefault" as grid layouts
 * for the view.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.Page;
import com.bravelix.themepress.util.ThemePress;

import java.util.List;

public class GridLayoutsAction extends BravelixActionSupport {
	public List<Page> getGridLayouts() {
		return ThemePress.architectPages(".bravelix.grid", "themepressdefault");
	}
}
