/*
 * Inline macro that renders a button link and resolves one target URL from its parameters by
 * priority: a page named by link, then url, then a blog space, and otherwise the current page. An
 * optional image-name parameter supplies the button image name and extension. The resolved URL, an
 * external-link marker and a generated unique id go into the Velocity context for the template.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.util.ThemePress;

import java.util.Map;

public class FlexibleLinkMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "zen/templates/flexible-link.vm";

	@Override
	public synchronized String execute(Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		String buttonName = stringValue("image-name");
		// When fileExtension yields nothing set, ext falls back to "png".
		if (BravelixString.isSet(buttonName)) {
			String ext = BravelixFile.fileExtension(buttonName);
			velocityContextAdd("buttonName",
					BravelixFile.nameWithoutExtension(buttonName));
			velocityContextAdd("ext", BravelixString.isSet(ext) ? ext : "png");
		}

		String url = null;
		String pageLinkParameter = stringValue("link");
		String externalLinkParameter = stringValue("url");
		String blogLinkParameter = stringValue("blog");
		AbstractPage linkToPage = pageFromValue("link", null);
		if (linkToPage != null) {
			url = Confluence.getPageURL(linkToPage, true);
		}

		// A link parameter naming a page that cannot be resolved fails the macro instead of
		// falling through to the other targets.
		if (hasStringValue("link") && url == null) {
			throw new MacroExecutionException(
					"The button links to a page that is not available '"
							+ pageLinkParameter + "'");
		}
		if (BravelixString.isSet(externalLinkParameter) && url == null) {
			// Links with an accepted scheme, mailto links and "#" anchors are used as given;
			// anything else goes through ensureStartsWith with "/" and then with the context path,
			// so it is treated as a path on this site.
			if (isExternalUrl(externalLinkParameter)
					|| externalLinkParameter.startsWith("mailto:")
					|| externalLinkParameter.startsWith("#")) {
				url = externalLinkParameter;
			} else {
				url = BravelixString.ensureStartsWith(BravelixString
						.ensureStartsWith(externalLinkParameter, "/"),
						Confluence.getContextPath());
			}
		}
		if (BravelixString.isSet(blogLinkParameter) && url == null) {
			url = ThemePress.getBlogURLForSpace(blogLinkParameter);
		}
		// With no usable target, the link points at the current page's own URL.
		if (url == null) {
			url = Confluence.getBaseUrl() + getPage().getUrlPath();
		}

		velocityContextAdd("url", url);
		// Any URL containing "://" is marked external, whichever branch produced it.
		if (url.contains("://")) {
			velocityContextAdd("externalLink", "external-link");
		}

		velocityContextAdd("uniqueId", ThemePress.safeId("zen-button-"));

		return renderTemplate(TEMPLATE_NAME);
	}

	private static boolean isExternalUrl(String link) {
		int colon = link.indexOf(':');
		if (colon < 0 || !link.contains("://")) {
			return false;
		}
		String scheme = link.substring(0, colon);
		return scheme.matches("[A-Za-z][A-Za-z0-9+.\\-]*")
				&& !scheme.equalsIgnoreCase("javascript")
				&& !scheme.equalsIgnoreCase("vbscript")
				&& !scheme.equalsIgnoreCase("data");
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
