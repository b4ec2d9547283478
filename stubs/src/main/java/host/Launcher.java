/*
 * Stand-in for the Confluence host: the launcher. Starts a new site, loads the seed (system
 * property host.seed names a file; else seed.xml from the class path), loads the plug-in whose
 * atlassian-plugin.xml is on the class path (none: the host alone), with the example add-on
 * example-addon/atlassian-plugin.xml (a theme-press-plugin module), and serves on localhost:8090
 * (system property host.port) with Jetty. With host.mobile=true the host's mobile plug-in is
 * listed as installed and enabled. Each request runs as the user its HTTP basic
 * credentials name (else the one its session logged in; anonymous without them), with the thread's current user, request and
 * response set for it and cleared after.
 */
package host;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.LoginAction;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.logging.Logger;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

public class Launcher {

	private static final Logger log = Logger.getLogger(Launcher.class.getName());

	protected final Server server = new Server();
	protected final ServerConnector connector = new ServerConnector(server);
	public final PluginLoader plugin = new PluginLoader(Launcher.class.getClassLoader());

	public static void main(String[] args) throws Exception {
		Launcher launcher = start(Integer.getInteger("host.port", 8090));
		log.info("Serving on http://localhost:" + launcher.getPort() + "/");
		launcher.server.join();
	}

	/** A new site with the seed and the plug-in, served on the port (0: a free one). */
	public static Launcher start(int port) throws Exception {
		// Struts logs through the Log4j API, which has no logging provider here
		System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
		Site.reset();
		String seed = System.getProperty("host.seed");
		Seed.load(seed != null ? new File(seed).toURI().toURL() : Launcher.class.getResource("/seed.xml"));
		if (Boolean.getBoolean("host.mobile")) {
			// as on a host that ships its mobile plug-in: installed and enabled
			((PluginAccessor) Site.component("pluginAccessor")).installPlugin(
					new Plugin("com.atlassian.confluence.plugins.confluence-mobile", "Mobile", null));
		}
		Launcher launcher = new Launcher();
		if (launcher.plugin.load()) {
			launcher.plugin.loadAddOn("example-addon/atlassian-plugin.xml");
		} else {
			log.info("No atlassian-plugin.xml on the class path: serving the host alone");
		}
		launcher.serve(port);
		return launcher;
	}

	protected void serve(int port) throws Exception {
		connector.setHost("localhost");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.addFilter(new FilterHolder(new Login()), "/*", EnumSet.of(DispatcherType.REQUEST));
		// Plug-in filters are placed by weight alone, after the login filter, and only on the
		// request dispatch. So a forward, such as a path converter's, passes none of them.
		// Confluence also places a filter module by its location and runs it on the dispatchers
		// the module names.
		plugin.filters.sort(Comparator.comparingInt(PluginLoader.Mapped::weight));
		for (PluginLoader.Mapped filter : plugin.filters) {
			for (String pattern : filter.patterns()) {
				context.addFilter(new FilterHolder((Filter) filter.instance()), pattern, EnumSet.of(DispatcherType.REQUEST));
			}
		}
		for (PluginLoader.Mapped servlet : plugin.servlets) {
			for (String pattern : servlet.patterns()) {
				context.addServlet(new ServletHolder((Servlet) servlet.instance()), pattern);
			}
		}
		ServletHolder host = new ServletHolder(new HostServlet(plugin));
		context.addServlet(host, "/");
		// display paths have the servlet path /display, as path converters expect
		context.addServlet(host, "/display/*");
		server.setHandler(context);
		server.start();
		SettingsManager settings = Site.component("settingsManager");
		settings.getGlobalSettings().setBaseUrl("http://localhost:" + getPort());
	}

	public int getPort() {
		return connector.getLocalPort();
	}

	public void stop() throws Exception {
		server.stop();
		plugin.stop();
	}

	/** No access: an anonymous user is asked to log in, a user is refused. */
	static void deny(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (AuthenticatedUserThreadLocal.get() == null) {
			challenge(response);
		} else {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "You may not see this.");
		}
	}

	static void challenge(HttpServletResponse response) throws IOException {
		response.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Log in to see this.");
	}

	/** HTTP basic login against the site's users; wrong credentials are asked again. */
	static class Login implements Filter {

		@Override
		public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
			HttpServletRequest request = (HttpServletRequest) req;
			HttpServletResponse response = (HttpServletResponse) res;
			ConfluenceUser user = null;
			String header = request.getHeader("Authorization");
			if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
				String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
				int colon = credentials.indexOf(':');
				UserAccessor users = Site.component("userAccessor");
				String name = colon < 0 ? credentials : credentials.substring(0, colon);
				if (colon < 0 || !users.authenticate(name, credentials.substring(colon + 1))) {
					challenge(response);
					return;
				}
				user = users.getUserByName(name);
			} else if (request.getSession(false) != null && request.getSession().getAttribute(LoginAction.SESSION_USER) != null) {
				// a user logged in through the login action
				user = ((UserAccessor) Site.component("userAccessor")).getUserByName((String) request.getSession().getAttribute(LoginAction.SESSION_USER));
			}
			AuthenticatedUserThreadLocal.set(user);
			ServletContextThreadLocal.setRequest(request);
			try {
				chain.doFilter(request, response);
			} finally {
				AuthenticatedUserThreadLocal.set(null);
				ServletContextThreadLocal.setRequest(null);
			}
		}
	}
}
