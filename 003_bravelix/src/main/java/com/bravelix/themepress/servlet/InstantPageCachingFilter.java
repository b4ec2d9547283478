/*
 * Serves Confluence page and blog post views from InstantPageCache. A refresh parameter resets one
 * page's cache and redirects to it, and a toggle parameter switches the current page's caching
 * flag and redirects back. For a viewable page with caching on, the HTML is rendered once through
 * the rest of the chain into a capturing wrapper and stored per page, locale, public-display URL
 * and phone flag. Each request then renders combined.vm with a fresh velocity context and splices
 * its per-user sections into placeholders in the stored HTML before writing it. Every other
 * request passes straight through.
 */
package com.bravelix.themepress.servlet;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.pages.actions.ViewPageAction;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.themes.PageHelper;
import com.atlassian.spring.container.ContainerManager;
import com.bravelix.core.comalaworkflowsservice.ComalaAccessor;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixMobile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.cache.InstantPageCache;
import com.bravelix.themepress.model.PageWrapper;
import com.bravelix.themepress.model.SpaceWrapper;
import com.bravelix.themepress.util.ThemePress;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import javax.inject.Named;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@Named
public class InstantPageCachingFilter implements Filter {

	// constants ........................................................................

	// per-user meta tags that are stripped from the cached page
	protected static final String METADATA_LIST = "ajs-remote-user ajs-remote-user-key "
		+ "ajs-remote-user-has-licensed-access ajs-current-user-fullname "
		+ "ajs-current-user-avatar-url ajs-current-user-avatar-uri-reference "
		+ "ajs-user-locale ajs-atl-token ajs-user-date-pattern";

	/**
	 * Its value is the id of a page or blog post whose cache is reset before the browser is
	 * redirected to it.
	 */
	protected static final String REFRESH_PARAM = "refreshPageCacheForPageId";

	/**
	 * Its value is read as a boolean and stored on the current page's wrapper as its caching flag.
	 */
	protected static final String TOGGLE_PARAM = "setInstantPageCache";

	// state ............................................................................

	protected FilterConfig filterConfig = null;

	// configuration ....................................................................

	protected boolean isComalaPublished(String pageUrl) {
		// True only when the workflow service is present and the URL contains "/display/public/",
		// so "/display/public/DOC/Home" and "/display/DOC/Home" are cached as separate entries.
		return (ComalaAccessor.getComala() != null) 
			&& pageUrl.contains("/display/public/");
	}

	@Override
	public void destroy() {
		// do nothing
	}

	// filter ..........................................................................

	@Override
	public void doFilter(
		ServletRequest servletRequest,
		ServletResponse servletResponse,
		FilterChain filterChain)
		throws IOException,
		ServletException {

		// Redirects and getRequestURI need the HTTP types, so anything else is forwarded
		// unchanged.
		if (!(servletRequest instanceof HttpServletRequest)
			|| !(servletResponse instanceof HttpServletResponse)) {
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}

		// see if we've hit the refresh or toggle URL
		String refreshPageId = servletRequest.getParameter(REFRESH_PARAM);
		String togglePageCache = servletRequest.getParameter(TOGGLE_PARAM);
		HttpServletRequest request = (HttpServletRequest) servletRequest;

		AbstractPage page = BravelixServletFilter.getPage(request);
		PageWrapper pageWrapper = PageWrapper.get(page);

		String requestUri = request.getRequestURI();
		if (BravelixString.isSet(refreshPageId)) {
			// The refresh id replaces the request's own page; the id is looked up as either a page
			// or a blog post.
			page = BravelixString.isSet(refreshPageId)
				? Confluence.getPageOrBlogPost(refreshPageId)
				: null;
			InstantPageCache.reset(page);
			((HttpServletResponse) servletResponse).sendRedirect(Confluence.getContextPath()
				+ page.getUrlPath());
			return;
		} else if (BravelixString.isSet(togglePageCache)) {
			try {
				// Any failure while parsing or saving the flag is rethrown as a ServletException.
				// The redirect goes to getRequestURI, which has no query string, so a reload does
				// not repeat the toggle.
				pageWrapper.setCacheRenderedPage(BravelixBoolean.booleanValue(togglePageCache));
			} catch (Exception exception) {
				throw new ServletException(exception);
			}
			((HttpServletResponse) servletResponse).sendRedirect(requestUri);
			return;
		}

		if (page == null) {
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}

		// The cache is consulted only after this check, so stored HTML is written only to users
		// that ThemePress.canView admits.
		if (!ThemePress.canView(page)) {
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}

		// ok, we're rendering a page. cache it.
		if ((page != null) && PageWrapper.cacheRenderedPage(page)) {
			boolean isComalaPublished = isComalaPublished(request.getRequestURI());

			// space home URLs redirect to the page's own URL
			if (isSpaceHomePage(page, requestUri)) {
				((HttpServletResponse) servletResponse).sendRedirect(Confluence.getContextPath()
					+ page.getUrlPath());
				return;
			}

			// cached per page, locale, publishing state and phone/non-phone
			boolean isPhone = BravelixMobile.isPhone(request);
			Locale locale = request.getLocale();
			String output = InstantPageCache.get(page, locale, isComalaPublished, isPhone);
			// A null or empty entry counts as a miss.
			if (!BravelixString.isSet(output)) {
				// if we don't have it yet, render it through the filter chain and cache it
				CachingHttpServletResponseWrapper responseWrapper =
					new CachingHttpServletResponseWrapper((HttpServletResponse) servletResponse);
				// The rest of the chain renders into the wrapper, and the captured text is stored
				// before any per-user substitution, so the cache keeps the placeholders.
				filterChain.doFilter(servletRequest, responseWrapper);
				output = responseWrapper.toString();
				InstantPageCache.put(page, locale, isComalaPublished, isPhone, output);
			}

			// long windedly re-render velocity variables
			Calendar start = com.bravelix.themepress.profiling.RenderPerformanceProfiling
				.startTimer("Instant Page Cache rendering");

			Calendar ctxStart = com.bravelix.themepress.profiling.RenderPerformanceProfiling
				.startTimer("Setting up contexts");

			// A fresh context is built on every request, hit or miss, because its sections depend
			// on the current user.
			Map<String, Object> context = MacroUtils.defaultVelocityContext();
			AbstractPageAction action = new ViewPageAction();
			// The ViewPageAction is created by hand, so the container must inject its dependencies
			// before PageHelper and getContext use it.
			ContainerManager.autowireComponent(action);
			context.put("action", action);
			context.put("page", page);
			context.put("pageId", page.getId());
			context.put("userAvatarUriReference",
				Confluence.getProfilePictureInfo().getUriReference());

			PageHelper pageHelper = new PageHelper(action);
			context.put("helper", pageHelper);

			context.put("context", (page instanceof Page) ? "page" : "blogpost");

			context.put("mode", "view");

			Map<String, Object> extendedContext = action.getContext();
			String spaceKey = Confluence.getSpaceKey(page);
			extendedContext.put("spaceKey", spaceKey);
			context.put("extendedContext", extendedContext);

			SpaceWrapper spaceWrapper = SpaceWrapper.get(spaceKey);
			context.put("bravelixThemeName", spaceWrapper.getThemeName());

			com.bravelix.themepress.profiling.RenderPerformanceProfiling.stopTimer("Setting up contexts",
				ctxStart);
			Calendar renderingStart = com.bravelix.themepress.profiling.RenderPerformanceProfiling
				.startTimer("Render combined");

			String template = "html/caching/combined.vm";

			// Outside developer mode the template is loaded under the "theme-press/" prefix,
			// giving "theme-press/html/caching/combined.vm".
			if (!ExternalDevelopmentMode.isDeveloperMode()) {
				template = "theme-press/" + template;
			}

			String rendered = Confluence.renderWithVelocityContext(template, context);

			com.bravelix.themepress.profiling.RenderPerformanceProfiling.stopTimer("Render combined",
				renderingStart);

			Calendar stringStart = com.bravelix.themepress.profiling.RenderPerformanceProfiling
				.startTimer("String substitution");

			// fix up rendered HTML
			// anonymous users get an extra meta tag
			output =
				output.replace("<anonymous-user-placeholder>",
					Confluence.isAnonymousUser() ? "<meta name='anonymous-user' content='true' />"
						: "");

			// reassemble the HTML rendered by the whole velocity template
			String splitToken = ":::===:::===:::";
			// combined.vm emits its sections separated by the token in a fixed order: header,
			// toolbar, likes and labels, comments, content navigation, and finally user metadata
			// (taken with last()).
			BravelixList<String> parts = BravelixString.split(rendered, splitToken);
			output = output.replace("<common-header-placeholder>", parts.first());
			output = output.replace("<simple-toolbar-placeholder>", parts.get(1));
			output = output.replace("<likes-and-labels-placeholder>", parts.get(2));
			output = output.replace("<comments-placeholder>", parts.get(3));

			// Each listed name becomes a pattern such as <meta name=["']ajs-atl-token["'][^>]*>,
			// which removes the tag left by whichever user filled the cache. This runs before the
			// user-metadata section is inserted, so the current user's tags in that section
			// survive.
			BravelixList<String> metadataList = BravelixString.split(METADATA_LIST);
			for (String metadataName : metadataList) {
				String metadataPattern = "<meta name=[\"']" + metadataName + "[\"'][^>]*>";
				output = output.replaceAll(metadataPattern, "");
			}
			output = output.replace("<user-metadata-placeholder>", parts.last());

			// content navigation: drop the inline page-id metadata, fill in page id and space key
			String metadataPlaceholder = parts.get(4);
			// Drops the notice Confluence writes when it renders page-id metadata inline.
			metadataPlaceholder =
				metadataPlaceholder
					.replaceAll(
						"<!-- putMetadata failed to add value for key \"page-id\" so rendering metadata inline - see server debug log for details -->",
						"");

			// Removes the ajs-page-id meta tag for this page's id only.
			metadataPlaceholder =
				metadataPlaceholder.replaceAll("<meta name=['\"]ajs-page-id['\"] content=['\"]"
					+ page.getIdAsString() + "['\"]>", "");
			// Fills in template references left unrendered in the navigation section with this
			// page's id and space key.
			metadataPlaceholder =
				metadataPlaceholder.replaceAll("\\$helper.page.id", page.getIdAsString());
			metadataPlaceholder =
				metadataPlaceholder.replaceAll("\\$helper.space.key", spaceKey);
			output = output.replace("<content-navigation-placeholder>", metadataPlaceholder);

			// clean up <content> tags
			output = output.replaceAll("<content[^>]*>", "");
			output = output.replaceAll("</content>", "");

			com.bravelix.themepress.profiling.RenderPerformanceProfiling.stopTimer("String substitution",
				stringStart);
			com.bravelix.themepress.profiling.RenderPerformanceProfiling.stopTimer(
				"Instant Page Cache rendering", start);

			// On this path the chain is not called again; the assembled HTML is the whole
			// response.
			servletResponse.setContentType("text/html");
			PrintWriter writer = servletResponse.getWriter();
			writer.write(output);
			return;

		}

		// Reached when the page has caching turned off, so it renders normally.
		filterChain.doFilter(servletRequest, servletResponse);
	}

	@Override
	public void init(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
	}

	/**
	 * Matches only a URI ending in the space's display path, with or without a trailing slash. For
	 * space key DOC, "/display/DOC" and "/display/DOC/" match, but "/display/DOC/Home" does not.
	 */
	protected boolean isSpaceHomePage(AbstractPage page, String requestUri) {
		if (requestUri.endsWith("/")) {
			return requestUri.endsWith("/display/" + page.getSpaceKey() + "/");
		} else {
			return requestUri.endsWith("/display/" + page.getSpaceKey());
		}
	}

}
