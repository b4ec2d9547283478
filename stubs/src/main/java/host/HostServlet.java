/*
 * Stand-in for the Confluence host: the host's own pages. The space list (/), page view
 * (/display/KEY, /display/KEY/Title, /pages/viewpage.action?pageId=N, a space's home at
 * /spaces/viewspace.action?key=KEY: the view recorded, the body rendered by the
 * host's Renderer in a plain page, or through the plug-in's layout when the space's theme is the
 * plug-in's; a display path that one of the plug-in's path converters handles is forwarded to the URL
 * it gives), attachments (/download/attachments/ID/FILE), web resources
 * (/download/resources/PLUGINKEY:MODULEKEY/NAME), files under the home folder that the gate keeper
 * lets the user fetch (/download/PATH, else 403; a contentType parameter sets the type), the plug-in's web items for the user and page
 * (/admin/plugin-items?pageId=N, and /plugin-items?pageId=N outside the admin console), running a job now (/admin/runjob?key=K,
 * site admins), switching a site dark feature on or off (/admin/darkfeature?key=K&enabled=true|false, site admins), a login
 * (/login.action) and the plug-in's actions (NAMESPACE/NAME.action).
 */
package host;

import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.PageViewManager;
import com.atlassian.confluence.pages.actions.ViewPageAction;
import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.servlet.simpledisplay.PathConverter;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.DarkFeatureManager;
import com.atlassian.confluence.setup.struts.ConfluenceVelocityManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.context.Context;

import static com.atlassian.confluence.util.HtmlUtil.htmlEncode;

public class HostServlet extends HttpServlet {

	protected final PluginLoader plugin;

	public HostServlet(PluginLoader plugin) {
		this.plugin = plugin;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getRequestURI().substring(request.getContextPath().length());
		try {
			if (path.equals("/")) {
				spaces(response);
			} else if (path.equals("/login.action")) {
				login(request, response);
			} else if (path.equals("/pages/viewpage.action")) {
				view(pages().getAbstractPage(number(request.getParameter("pageId"))), request, response);
			} else if (path.equals("/spaces/viewspace.action")) {
				display(new String[] { String.valueOf(request.getParameter("key")) }, request, response);
			} else if (path.startsWith("/display/") && converted(path.substring("/display/".length()), request, response)) {
				return;
			} else if (path.startsWith("/display/")) {
				display(path.substring("/display/".length()).split("/", 2), request, response);
			} else if (path.startsWith("/download/attachments/")) {
				attachment(path.substring("/download/attachments/".length()).split("/", 2), request, response);
			} else if (path.startsWith("/download/resources/")) {
				resource(decode(path.substring("/download/resources/".length())), response);
			} else if (path.startsWith("/download/")) {
				download(decode(path), request, response);
			} else if (path.equals("/admin/plugin-items") || path.equals("/plugin-items")) {
				webItems(request, response);
			} else if (path.equals("/admin/runjob")) {
				runJob(request, response);
			} else if (path.equals("/admin/darkfeature")) {
				darkFeature(request, response);
			} else if (!(path.endsWith(".action") && plugin.plugin != null
					&& plugin.actions.run(path.substring(0, path.length() - ".action".length()), request, response))) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "Nothing at " + path);
			}
		} catch (Exception ex) {
			log("Failed on " + path, ex);
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(ex));
			}
		}
	}

	protected void spaces(HttpServletResponse response) throws IOException {
		StringBuilder out = new StringBuilder("<h1>Spaces</h1><ul>");
		for (Space space : ((SpaceManager) Site.component("spaceManager")).getAllSpaces()) {
			if (permissions().hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, space)) {
				out.append("<li><a href=\"").append(htmlEncode(space.getUrlPath())).append("\">")
						.append(htmlEncode(space.getName())).append("</a></li>");
			}
		}
		html(response, "Dashboard", out.append("</ul><p><a href=\"/login.action\">Log in</a></p>").toString());
	}

	/**
	 * Anonymous users get a 401 HTTP basic challenge here (see Launcher.challenge), whereas
	 * Confluence's login.action shows a login form page.
	 */
	protected void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (AuthenticatedUserThreadLocal.get() == null) {
			Launcher.challenge(response);
		} else {
			String destination = request.getParameter("os_destination");
			response.sendRedirect(destination != null && destination.startsWith("/") ? destination : "/");
		}
	}

	protected void display(String[] parts, HttpServletRequest request, HttpServletResponse response) throws IOException {
		Space space = ((SpaceManager) Site.component("spaceManager")).getSpace(decode(parts[0]));
		if (space == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such space");
		} else {
			view(parts.length < 2 || parts[1].isEmpty() ? space.getHomePage() : pages().getPage(space.getKey(), decode(parts[1])),
					request, response);
		}
	}

	protected void view(AbstractPage page, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Asking for an older version of a page gives 404 here, whereas Confluence's
		// viewpage.action shows that historical version.
		if (page == null || !page.isCurrent() || !page.isLatestVersion()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such page");
			return;
		}
		if (!permissions().hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
			// Launcher.deny sends an anonymous user a 401 basic challenge, whereas Confluence
			// redirects anonymous users to its login page with the page as the destination.
			Launcher.deny(request, response);
			return;
		}
		((PageViewManager) Site.component("pageViewManager")).addView(AuthenticatedUserThreadLocal.get(), page);
		Renderer renderer = Site.component("viewRenderer");
		String body = renderer.render(page);
		PluginLoader.Layout layout = themeLayout(page.getSpace());
		if (layout != null) {
			Context context = ConfluenceVelocityManager.getConfluenceVelocityContext();
			context.put("page", page);
			context.put("space", page.getSpace());
			context.put("title", page.getTitle());
			context.put("body", body);
			context.put("req", request);
			ViewPageAction action = new ViewPageAction();
			action.setPage(page);
			context.put("action", action);
			response.setContentType("text/html;charset=UTF-8");
			// through the writer, as a decorator writes: the plug-in's instant page cache keeps what is written there
			response.getWriter().write(VelocityUtils.getRenderedTemplate(layout.template(), context));
			return;
		}
		StringBuilder out = new StringBuilder("<div id=\"breadcrumbs\"><a href=\"").append(htmlEncode(page.getSpace().getUrlPath()))
				.append("\">").append(htmlEncode(page.getSpace().getName())).append("</a></div>");
		out.append("<h1 id=\"title-text\">").append(htmlEncode(page.getTitle())).append("</h1>");
		out.append("<div id=\"main-content\" class=\"wiki-content\">").append(body).append("</div>");
		out.append("<ul id=\"labels\">");
		for (Label label : page.getLabels()) {
			if (Label.GLOBAL.equals(label.getNamespace())) {
				out.append("<li>").append(htmlEncode(label.getName())).append("</li>");
			}
		}
		out.append("</ul><ul id=\"attachments\">");
		for (Attachment attachment : page.getAttachments()) {
			out.append("<li><a href=\"").append(htmlEncode(attachment.getDownloadPath())).append("\">")
					.append(htmlEncode(attachment.getFileName())).append("</a></li>");
		}
		out.append("</ul><ul id=\"children\">");
		if (page instanceof Page) {
			for (Page child : permissions().getPermittedEntities(AuthenticatedUserThreadLocal.get(), Permission.VIEW,
					((Page) page).getChildren())) {
				out.append("<li><a href=\"").append(htmlEncode(child.getUrlPath())).append("\">")
						.append(htmlEncode(child.getTitle())).append("</a></li>");
			}
		}
		out.append("</ul><div id=\"comments\">");
		for (Comment comment : page.getComments()) {
			out.append("<div class=\"comment\"><p class=\"author\">").append(htmlEncode(comment.getCreatorName()))
					.append("</p>").append(renderer.render(comment)).append("</div>");
		}
		html(response, page.getTitle(), out.append("</div>").toString());
	}

	/** Forwards to the URL of the first path converter that handles the display path; false when none does. */
	protected boolean converted(String displayPath, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		for (PluginLoader.Mapped mapped : plugin.pathConverters) {
			PathConverter converter = (PathConverter) mapped.instance();
			if (converter.handles(displayPath)) {
				request.getRequestDispatcher(converter.getPath(displayPath).getUrl()).forward(request, response);
				return true;
			}
		}
		return false;
	}

	/** The plug-in's page layout, when the space (or else the site) uses one of the plug-in's themes. */
	protected PluginLoader.Layout themeLayout(Space space) {
		ThemeManager themes = Site.component("themeManager");
		String key = themes.getSpaceThemeKey(space.getKey());
		key = key != null ? key : themes.getGlobalThemeKey();
		if (key == null || plugin.plugin == null || !key.startsWith(plugin.plugin.getKey() + ":")) {
			return null;
		}
		for (PluginLoader.Layout layout : plugin.layouts) {
			if (layout.template() != null && layout.overrides().matches(".*(page|main)\\.vmd")) {
				return layout;
			}
		}
		return null;
	}

	protected void attachment(String[] parts, HttpServletRequest request, HttpServletResponse response) throws IOException {
		AbstractPage page = pages().getAbstractPage(number(parts[0]));
		Attachment attachment = null;
		for (Attachment candidate : page == null || parts.length < 2 ? List.<Attachment>of() : page.getAttachments()) {
			attachment = candidate.getFileName().equals(decode(parts[1])) ? candidate : attachment;
		}
		if (attachment == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such attachment");
		} else if (!permissions().hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
			Launcher.deny(request, response);
		} else {
			response.setContentType(attachment.getContentType());
			try (InputStream in = ((AttachmentManager) Site.component("attachmentManager")).getAttachmentData(attachment)) {
				if (in != null) {
					in.transferTo(response.getOutputStream());
				}
			}
		}
	}

	/** A resource of a web-resource module: by its name, or under a folder resource (a name ending in "/"). */
	protected void resource(String path, HttpServletResponse response) throws IOException {
		String location = plugin.webResources.get(path);
		for (Map.Entry<String, String> folder : plugin.webResources.entrySet()) {
			if (location == null && folder.getKey().endsWith("/") && path.startsWith(folder.getKey())) {
				location = folder.getValue() + path.substring(folder.getKey().length());
			}
		}
		InputStream in = location == null || path.contains("..") ? null
				: plugin.loader.getResourceAsStream(location.replaceFirst("^/+", ""));
		if (in == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such resource");
			return;
		}
		String type = getServletContext().getMimeType(path);
		response.setContentType(type == null ? "application/octet-stream" : type);
		try (in) {
			in.transferTo(response.getOutputStream());
		}
	}

	/** A file under the home folder, to a user whom the gate keeper lets fetch its path. */
	protected void download(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		File file = new File(((BootstrapManager) Site.component("bootstrapManager")).getConfluenceHome(), path.substring("/download/".length()));
		if (!((GateKeeper) Site.component("gateKeeper")).isAllowed(path, AuthenticatedUserThreadLocal.get()) || !file.isFile()) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "You may not download " + path);
			return;
		}
		String type = request.getParameter("contentType") != null ? request.getParameter("contentType") : getServletContext().getMimeType(path);
		response.setContentType(type == null ? "application/octet-stream" : type);
		Files.copy(file.toPath(), response.getOutputStream());
	}

	/** The web sections and items whose conditions hold for the current user and the page (pageId) or space (spaceKey). */
	protected void webItems(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, Object> context = new HashMap<>();
		AbstractPage page = pages().getAbstractPage(number(request.getParameter("pageId")));
		if (page != null && permissions().hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
			context.put("page", page);
			context.put("space", page.getSpace());
		} else if (request.getParameter("spaceKey") != null) {
			context.put("space", ((SpaceManager) Site.component("spaceManager")).getSpace(request.getParameter("spaceKey")));
		}
		context.put("user", AuthenticatedUserThreadLocal.get());
		StringBuilder out = new StringBuilder("<ul id=\"web-items\">");
		for (PluginLoader.WebItem item : plugin.webItems) {
			if (plugin.holds(item.conditions(), context)) {
				String link = plugin.link(item, context);
				out.append("<li class=\"").append(item.kind()).append("\" id=\"").append(htmlEncode(item.key()))
						.append("\" data-section=\"").append(htmlEncode(item.section())).append("\">")
						.append(link == null ? "" : "<a href=\"" + htmlEncode(link) + "\">").append(htmlEncode(item.label()))
						.append(link == null ? "" : "</a>").append("</li>");
			}
		}
		html(response, "Plug-in items", out.append("</ul>").toString());
	}

	protected void runJob(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!permissions().hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, null)) {
			Launcher.deny(request, response);
			return;
		}
		JobRunnerResponse result = ((SchedulerService) Site.component("schedulerService")).runJobNow(request.getParameter("key"));
		if (result == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No job " + request.getParameter("key"));
		} else {
			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().println(result.isSuccessful() ? "success" : "failed: " + result.getMessage());
		}
	}

	/** The site's dark feature (key) on when enabled is true, else off; the dark feature manager publishes the site event. */
	protected void darkFeature(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String key = request.getParameter("key");
		if (!permissions().hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, null)) {
			Launcher.deny(request, response);
		} else if (key == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No dark feature key");
		} else {
			DarkFeatureManager features = Site.component("darkFeatureManager");
			if (Boolean.parseBoolean(request.getParameter("enabled"))) {
				features.enableFeature(key);
			} else {
				features.disableFeature(key);
			}
			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().println(key + (features.isFeatureEnabled(key) ? " on" : " off"));
		}
	}

	protected static void html(HttpServletResponse response, String title, String body) throws IOException {
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + htmlEncode(title)
				+ "</title></head><body>" + body + "</body></html>");
	}

	protected static PageManager pages() {
		return Site.component("pageManager");
	}

	protected static PermissionManager permissions() {
		return Site.component("permissionManager");
	}

	protected static long number(String value) {
		try {
			return value == null ? 0 : Long.parseLong(value.trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	protected static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}
