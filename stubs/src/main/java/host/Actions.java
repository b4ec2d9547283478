/*
 * Stand-in for the Confluence host: runs a plug-in's xwork actions. An action answers at
 * NAMESPACE/NAME.action; the host makes it through the plug-in's Spring context, binds the request
 * parameters to its public setters (a list setter takes all the values), asks isPermitted (and, under
 * /admin, that the user is a site administrator; no: 401 for anonymous, else 403), runs
 * validate (errors: the "input" result; not before doDefault), then the action's method (the
 * mapping's method attribute, else execute), and serves the result named:
 * velocity (the default: the template from the class path, with the action as $action), redirect
 * (${property} filled from the action), json (the action property named, "result" by default) or
 * stream (param inputName, contentType, contentDisposition). A multipart upload reaches the action
 * (and the thread's request) as Struts' MultiPartRequestWrapper; a ServletRequestAware action is
 * handed the request. HTTP methods not in the action method's @PermittedMethods (either form) get 405; an
 * anonymous user is sent to log in (and back) unless the method or the class carries @AnonymousSiteAccess
 * or @UnrestrictedAccess; an @AdminOnly action is denied, as one not permitted, to all but site administrators.
 */
package host;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.struts.ConfluenceVelocityManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.struts.httpmethod.PermittedMethods;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.struts2.Validateable;
import org.apache.struts2.action.ServletRequestAware;
import org.apache.struts2.dispatcher.multipart.JakartaMultiPartRequest;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.interceptor.ValidationAware;
import org.apache.struts2.locale.LocaleProvider;
import org.apache.velocity.context.Context;
import org.w3c.dom.Element;

public class Actions {

	/** One action as the descriptor maps it. */
	public record Mapping(String className, String method, Map<String, Element> results) {
	}

	/** Methods that show a form rather than take one in: the host does not validate before them. */
	protected static final Set<String> UNVALIDATED = Set.of("doDefault", "input", "back", "cancel", "browse");

	protected final PluginLoader plugin;
	/** By "namespace/name". */
	public final Map<String, Mapping> mappings = new HashMap<>();

	public Actions(PluginLoader plugin) {
		this.plugin = plugin;
	}

	/** Reads an xwork module: its packages with their namespace, and their actions. */
	public void add(Element xwork) {
		for (Element pack : PluginLoader.children(xwork, "package")) {
			String namespace = pack.getAttribute("namespace").replaceAll("/+$", "");
			for (Element action : PluginLoader.children(pack, "action")) {
				Map<String, Element> results = new HashMap<>();
				for (Element result : PluginLoader.children(action, "result")) {
					results.put(result.hasAttribute("name") ? result.getAttribute("name") : "success", result);
				}
				String method = action.getAttribute("method");
				mappings.put(namespace + "/" + action.getAttribute("name"),
						new Mapping(action.getAttribute("class"), method.isEmpty() ? "execute" : method, results));
			}
		}
	}

	/** False when no action answers at the path (without the ".action"). */
	public boolean run(String path, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Mapping mapping = mappings.get(path);
		if (mapping == null) {
			return false;
		}
		MultiPartRequestWrapper upload = upload(request);
		if (upload != null) {
			request = upload;
			ServletContextThreadLocal.setRequest(upload);
		}
		try {
			return run(mapping, path, request, response);
		} finally {
			if (upload != null) {
				upload.cleanUp();
				ServletContextThreadLocal.setRequest((HttpServletRequest) upload.getRequest());
			}
		}
	}

	protected boolean run(Mapping mapping, String path, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Object action = plugin.create(mapping.className());
		bind(action, request.getParameterMap());
		if (action instanceof ServletRequestAware) {
			((ServletRequestAware) action).withServletRequest(request);
		}
		Method method = action.getClass().getMethod(mapping.method());
		PermittedMethods permitted = method.getAnnotation(PermittedMethods.class);
		com.atlassian.xwork.PermittedMethods older = method.getAnnotation(com.atlassian.xwork.PermittedMethods.class);
		if (permitted != null && Arrays.stream(permitted.value()).noneMatch(m -> m.name().equalsIgnoreCase(request.getMethod()))
				|| older != null && Arrays.stream(older.value()).noneMatch(m -> m.name().equalsIgnoreCase(request.getMethod()))) {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Not by " + request.getMethod());
			return true;
		}
		if (AuthenticatedUserThreadLocal.get() == null && !anonymous(method) && !anonymous(action.getClass())) {
			String destination = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
			response.sendRedirect("/login.action?os_destination=" + URLEncoder.encode(destination, StandardCharsets.UTF_8));
			return true;
		}
		// @AdminOnly actions and the host's administration screens, under /admin, are for site administrators only
		boolean adminOnly = method.isAnnotationPresent(AdminOnly.class) || action.getClass().isAnnotationPresent(AdminOnly.class)
				|| path.startsWith("/admin/");
		if (adminOnly && !((PermissionManager) Site.component("permissionManager")).isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())
				|| action instanceof ConfluenceActionSupport && !((ConfluenceActionSupport) action).isPermitted()) {
			Launcher.deny(request, response);
			return true;
		}
		String outcome;
		if (action instanceof Validateable && !UNVALIDATED.contains(mapping.method())) {
			((Validateable) action).validate();
		}
		if (action instanceof ValidationAware && ((ValidationAware) action).hasErrors()) {
			outcome = "input";
		} else {
			try {
				outcome = String.valueOf(method.invoke(action));
			} catch (InvocationTargetException ex) {
				throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
			}
		}
		Element result = mapping.results().get(outcome);
		if (result == null) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No result \"" + outcome + "\" for " + path);
		} else {
			result(action, result, request, response);
		}
		return true;
	}

	/** Whether anonymous users may run the action or method. */
	protected static boolean anonymous(AnnotatedElement element) {
		return element.isAnnotationPresent(AnonymousSiteAccess.class) || element.isAnnotationPresent(UnrestrictedAccess.class);
	}

	/**
	 * A multipart upload (multipart/form-data) parsed by Struts' Jakarta multipart parser into the
	 * wrapper the action reads its files from, its form fields as parameters; else null.
	 */
	protected static MultiPartRequestWrapper upload(HttpServletRequest request) {
		String type = request.getContentType();
		if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
			return null;
		}
		JakartaMultiPartRequest parser = new JakartaMultiPartRequest();
		parser.setDefaultEncoding(StandardCharsets.UTF_8.name());
		return new MultiPartRequestWrapper(parser, request, System.getProperty("java.io.tmpdir"), new LocaleProvider() {

			@Override
			public Locale getLocale() {
				return request.getLocale();
			}

			@Override
			public boolean isValidLocaleString(String locale) {
				return locale != null && !locale.isBlank();
			}

			@Override
			public boolean isValidLocale(Locale locale) {
				return locale != null;
			}
		});
	}

	protected void result(Object action, Element result, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String type = result.getAttribute("type");
		String location = param(result, "location", result.getTextContent().trim());
		switch (type.isEmpty() ? "velocity" : type) {
			case "redirect" -> response.sendRedirect(fill(location, action));
			case "json" -> {
				response.setContentType("application/json;charset=UTF-8");
				Object json = property(action, location.isEmpty() ? "result" : location);
				response.getWriter().write(json == null ? "" : json.toString());
			}
			case "stream" -> {
				response.setContentType(param(result, "contentType", "application/octet-stream"));
				String disposition = param(result, "contentDisposition", "");
				if (!disposition.isEmpty()) {
					response.setHeader("Content-Disposition", fill(disposition, action));
				}
				try (InputStream in = (InputStream) property(action, param(result, "inputName", "inputStream"))) {
					if (in != null) {
						in.transferTo(response.getOutputStream());
					}
				}
			}
			default -> {
				Context context = ConfluenceVelocityManager.getConfluenceVelocityContext();
				context.put("action", action);
				context.put("req", request);
				response.setContentType("text/html;charset=UTF-8");
				response.getOutputStream().write(VelocityUtils.getRenderedTemplate(location, context).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** Each request parameter goes to the action's public setter of its name, converted to the setter's type. */
	protected static void bind(Object action, Map<String, String[]> parameters) {
		for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
			String name = parameter.getKey();
			if (name.isEmpty()) {
				continue;
			}
			String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			for (Method method : action.getClass().getMethods()) {
				if (method.getName().equals(setter) && method.getParameterCount() == 1) {
					try {
						method.invoke(action, convert(parameter.getValue(), method.getParameterTypes()[0]));
						break;
					} catch (IllegalArgumentException | ReflectiveOperationException ex) {
						// a value the setter cannot take is left out, as a conversion error
					}
				}
			}
		}
	}

	protected static Object convert(String[] values, Class<?> type) {
		if (type.isArray()) {
			Object array = Array.newInstance(type.getComponentType(), values.length);
			for (int i = 0; i < values.length; i++) {
				Array.set(array, i, convert(new String[] { values[i] }, type.getComponentType()));
			}
			return array;
		}
		if (type == List.class) {
			// a list setter takes every value of the parameter, as strings
			return new ArrayList<>(Arrays.asList(values));
		}
		String value = values.length == 0 ? null : values[0];
		if (type == String.class || type == Object.class) {
			return value;
		}
		if (value == null || value.isBlank()) {
			if (type.isPrimitive()) {
				throw new IllegalArgumentException("No value for a " + type);
			}
			return null;
		}
		value = value.trim();
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(value);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(value) || "on".equalsIgnoreCase(value);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(value);
		}
		throw new IllegalArgumentException("Cannot convert to " + type);
	}

	/** The value of the action's getter of that name (getX or isX); null when it has none. */
	protected static Object property(Object action, String name) throws Exception {
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String getter : new String[] { "get" + suffix, "is" + suffix }) {
			try {
				return action.getClass().getMethod(getter).invoke(action);
			} catch (NoSuchMethodException ex) {
				// try the next form
			}
		}
		return null;
	}

	protected static String fill(String text, Object action) throws Exception {
		Matcher matcher = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)\\}").matcher(text);
		StringBuilder out = new StringBuilder();
		while (matcher.find()) {
			Object value = property(action, matcher.group(1));
			matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		return matcher.appendTail(out).toString();
	}

	protected static String param(Element result, String name, String otherwise) {
		String value = PluginLoader.param(result, name);
		return value != null ? value : otherwise;
	}
}
