package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.renderer.v2.RenderMode;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.themepress.util.ThemePress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This macro creates a link to a page with the given title.
 *
 * With stay-in-space set, the current space is tried first when it is the
 * preferred space or carries the space label. Otherwise the page is looked up
 * in the space given by preferred-space-key, and failing that in the spaces
 * labelled with space-label. Only pages the user can view are linked.
 */
public class UserSpecificLinkMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "zen/templates/user-specific-link.vm";

	@SuppressWarnings("unchecked")
	@Override
	public synchronized String execute(Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);

		// A space label and a page title are both required, even when preferred-space-key alone
		// would find the page.
		if (!hasStringValue("space-label")) {
			throw new MacroExecutionException("Missing parameter: Space Label");
		}

		if (!hasStringValue("page-title")) {
			throw new MacroExecutionException("Missing parameter: Page Title");
		}

		// Designate which text is shown in the link.
		velocityContextAdd("link-text",
				stringValue("link-text", stringValue("page-title")));

		String pageTitle = stringValue("page-title");
		String preferredSpaceKey = stringValue("preferred-space-key");
		// An unknown label gives an empty space list, not an error.
		Label label = Confluence.findLabel(stringValue("space-label"));
		List<Space> spaces = (label == null) ? new ArrayList<Space>()
				: Confluence.getLabelManager().getSpacesWithLabel(label);

		Page page = null;
		// The current space is used only with stay-in-space set and when it matches the preferred
		// key, ignoring case, or carries the label.
		if (booleanValue("stay-in-space")
				&& (getSpace().getKey().equalsIgnoreCase(preferredSpaceKey) || spaces
						.contains(getSpace()))) {
			page = Confluence.getPage(getSpace().getKey(), pageTitle);
			if (!ThemePress.canView(page)) {
				page = null;
			}
		}

		// The preferred space is tried next, and a page the user can't view is dropped.
		if (page == null) {
			page = Confluence.getPage(preferredSpaceKey, pageTitle);
		}

		if (!ThemePress.canView(page)) {
			page = null;
		}

		if (page == null) {
			try {
				// Labelled spaces are searched in list order, and the first page the user can view
				// wins.
				for (Space space : spaces) {
					page = Confluence.getPage(space.getKey(), pageTitle);
					if (ThemePress.canView(page)) {
						break;
					}
				}
				// After the loop, page holds the last space's lookup, so it is cleared if the user
				// can't view it.
				if (!ThemePress.canView(page)) {
					page = null;
				}
			} catch (Exception ex) {
				BravelixLog
						.logError("Couldn't read spaces with label: "
								+ stringValue("space-label"), ex);
				// A failed lookup returns plain text instead of the template.
				return "No match";
			}
		}

		// With no match, targetPage is left unset.
		if (page != null) {
			velocityContextAdd("targetPage", page);
		}

		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.INLINE;
	}

	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.INLINE;
	}
}
