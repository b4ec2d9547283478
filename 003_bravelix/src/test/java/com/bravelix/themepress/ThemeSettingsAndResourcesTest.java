/*
 * HTTP-level tests on a running HostTest site, sending requests as a named user through the send,
 * get and upload helpers. They cover the space settings form saving and showing the logo choice,
 * the image screens rejecting a non-image upload, the file view turning a non-administrator away
 * with a message page, and the theme servlet's content types for CSS, script and icon resources.
 * The last test runs the list-spaces macro directly with a category filter and no excluded
 * categories.
 */
package com.bravelix.themepress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.RenderContext;
import com.bravelix.HostTest;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.toolkit.macros.ListSpacesMacro;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The space settings and theme image screens, and what the theme servlet and paths serve. */
class ThemeSettingsAndResourcesTest extends HostTest {

	/**
	 * Path prefix shared by the theme actions below.
	 */
	private static final String TP = "/plugins/bravelix/themepress/";

	@Test
	void theSpaceSettingsShowTheStoredLogoChoiceAndTheImageScreensRefuseWhatTheyMust() throws Exception {
		// The save answers with a 302 redirect; reloading the form then shows the checkbox
		// checked.
		assertEquals(302, send("POST", TP + "dobravelixsettingsspace.action", "admin:admin", "key=DOC&logoFromTheme=true").statusCode());
		assertTrue(get(TP + "bravelixsettingsspace.action?key=DOC", "admin:admin").body()
				.contains("name=\"logoFromTheme\" value=\"true\" checked=\"checked\""));
		// A hand-built multipart body with boundary "b": the file is named .png and typed
		// image/png but holds plain text, so rejection rests on the content.
		String part = "--b\r\nContent-Disposition: form-data; name=\"image\"; filename=\"notes.png\"\r\nContent-Type: image/png\r\n\r\nnotes\r\n--b--\r\n";
		assertTrue(upload(TP + "uploadimage.action?key=DOC", "admin:admin", part.getBytes(StandardCharsets.UTF_8)).body()
				.contains("The file is not an image."));
		// The rejected file must not appear in the image picker.
		assertFalse(get(TP + "selectimage.action?key=DOC", "admin:admin").body().contains("notes.png"));
		HttpResponse<String> refused = get(TP + "viewfiles.action?fileExtension=css", "bob:bob");
		// The refusal arrives as a 200 page carrying a message, not as an error status.
		assertEquals(200, refused.statusCode());
		assertTrue(refused.body().contains("You do not have permission to do this."));
	}

	@Test
	void theThemeServletSendsItsBundlesAndPlaceholderIconWithTheirTypes() throws Exception {
		// Defaults and the site theme must be set before pages link the theme's bundles.
		send("POST", TP + "adminsetupdefaults.action", "admin:admin", null);
		assertEquals(302, send("POST", TP + "adminsetupsitetheme.action", "admin:admin", null).statusCode());
		// The CSS bundle path is read from a rendered page rather than built by hand.
		Matcher css = Pattern.compile("href=\"(/plugins/servlet/themepress/cssbundle/[^\"]+)\"")
				.matcher(get("/display/DOC/Getting+Started", "admin:admin").body());
		assertTrue(css.find());
		assertEquals("text/css", type(css.group(1)));
		assertEquals("text/javascript", type("/plugins/servlet/themepress/jsbundle/" + BravelixThemeSettings.javaScriptBundle("vanilla", false, false)));
		assertEquals("image/png", type("/plugins/servlet/themepress/brikitservlet/library/icons/themed/DOC"));
		// a blog path with no space key is no themed space's
		assertEquals(404, get("/display/blog-", "admin:admin").statusCode());
	}

	@Test
	void listSpacesByCategoryNeedsNoExcludedCategories() throws Exception {
		// The category filter matches on space labels, so labelling TEAM "crew" puts it in that
		// category.
		Confluence.addSpaceLabels(List.of("crew"), Confluence.getSpace("TEAM"));
		var context = new DefaultConversionContext(new RenderContext(Confluence.getPage("DOC", "Toolkit Macros")));
		try {
			// Running as admin lets the macro see the spaces; the finally block clears the user so
			// later tests don't run as admin.
			AuthenticatedUserThreadLocal.set(Confluence.getConfluenceUser("admin"));
			String list = new ListSpacesMacro().execute(Map.of("filter", "category", "categories", "crew"), null, context);
			assertTrue(list.contains(">Team</a>") && !list.contains(">Documentation</a>"), list);
		} finally {
			AuthenticatedUserThreadLocal.set(null);
		}
	}

	/**
	 * Fails unless the path answers 200, and returns the media type with any parameters after ';'
	 * removed; a missing header gives "".
	 */
	private static String type(String path) throws Exception {
		HttpResponse<String> response = get(path, "admin:admin");
		assertEquals(200, response.statusCode(), path);
		return response.headers().firstValue("Content-Type").orElse("").split(";")[0];
	}
}
