package com.bravelix.themepress.servlet;

import com.atlassian.plugin.servlet.DownloadException;
import com.atlassian.renderer.util.FileTypeUtil;
import com.atlassian.spring.container.ContainerManager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.themepress.settings.ThemeCssCache;
import com.bravelix.themepress.settings.ThemeJavaScriptCache;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.support.PluginResourceDownloadStrategy;
import com.bravelix.themepress.support.ResourceDownloadStrategy;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves theme resources and the combined CSS and JavaScript bundles.
 */
public class BravelixServlet extends HttpServlet
{
	// ~ Class variables
	// ================================================================================================

	protected static final String NO_RENDER_SERVLET_PATH = "/brikitservlet/";

	protected static final String NO_RENDER_THEME_PLUGIN_SERVLET_PATH = "/brikitservlet/designs/themes/";

	protected static final String CSS_BUNDLE_PATH = "/cssbundle/";

	protected static final String JS_BUNDLE_PATH = "/jsbundle/";

	public static final String CSS_BUNDLE_FILE_NAME = "/combined.css";

	public static final String JS_BUNDLE_FILE_NAME = "/combined.js";

	public static final String SPACE_KEY_PARAMETER = "spaceKey";

	public static final String PAGE_ID_PARAMETER = "pageId";

	public static final String CONTEXT_KEY = "context";

	public static final String CONTEXT_PATH_KEY = "contextPath";

	public static final long ONE_YEAR_IN_MILLISECONDS = 31536000000L;

	// ~ Methods ================================================================================================

	/**
	 * Turn the URI requested into a decoded file name relative to the servlet.
	 */
	protected static String getRequestedFilename(HttpServletRequest aRequest)
		throws IOException
	{
		String path = aRequest.getPathInfo();

		// pull off the / at the beginning
		String filename = path.substring(1);
		if (filename.startsWith("brikitservlet/"))
		{
			// 14 is the length of "brikitservlet/", so only the file part relative to that prefix
			// is left.
			filename = filename.substring(14);
		}
		// A bare "/" or "/brikitservlet/" leaves nothing to serve.
		if (filename.length() == 0)
		{
			throw new IOException("No file was requested in " + aRequest.getRequestURL());
		}
		// The check runs on the decoded form, so an encoded ".." still gets caught.
		String decoded = Confluence.urlDecode(filename);
		if (!isContainedRelativePath(decoded))
		{
			throw new IOException("Invalid file requested in " + aRequest.getRequestURL());
		}
		return decoded;
	}

	/**
	 * @return True if the path is relative and does not climb above the folder it is resolved against.
	 */
	private static boolean isContainedRelativePath(String relativePath)
	{
		if (relativePath == null)
		{
			return false;
		}
		try
		{
			// Backslashes become slashes so that Windows-style separators cannot hide a ".."
			// segment. Normalizing first means "a/../../b" becomes "../b" and is rejected, while
			// "a/../b" stays inside.
			Path normalized = Paths.get(relativePath.replace('\\', '/')).normalize();
			return normalized.getRoot() == null && !normalized.isAbsolute() && !normalized.startsWith("..");
		}
		catch (InvalidPathException e)
		{
			// Characters the file system cannot accept count as not contained.
			return false;
		}
	}

	/**
	 * @param aRequest
	 * @return If this is a request for a css bundle, return the name for the bundle.
	 */
	protected String cssBundleName(HttpServletRequest aRequest)
	{
		if (!isCssBundle(aRequest))
		{
			return null;
		}

		// "/cssbundle/main/combined.css" gives "main". A path without "/combined.css" makes
		// indexOf return -1 and substring throw.
		String name = aRequest.getPathInfo().substring(CSS_BUNDLE_PATH.length());
		return name.substring(0, name.indexOf(CSS_BUNDLE_FILE_NAME));
	}

	@Override
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws ServletException, IOException
	{
		try
		{
			// The content type is set before the handler is chosen, because the bundle paths end
			// in .css and .js.
			aResponse.setContentType(FileTypeUtil.getContentType(aRequest.getPathInfo()));

			// Theme plugin files take precedence; the path checks that follow are tried only when
			// that branch declines.
			if (!serveThemePluginResource(aRequest, aResponse))
			{
				if (isNoRender(aRequest))
				{
					serveWithoutRendering(aRequest, aResponse);
				}
				else if (isCssBundle(aRequest))
				{
					serveCssBundle(aRequest, aResponse);
				}
				else if (isJavascriptBundle(aRequest))
				{
					serveJavascriptBundle(aRequest, aResponse);
				}
			}
		}
		catch (IOException anException)
		{
			// Partial output is dropped so the error page is not appended to it; this only works
			// while the response is uncommitted.
			aResponse.resetBuffer();
			aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, anException.toString());
		}
		aResponse.flushBuffer();
	}

	@Override
	public long getLastModified(HttpServletRequest aRequest)
	{
		// Only unrendered resources report a timestamp; for other requests the superclass's
		// default applies.
		if (!isNoRender(aRequest))
		{
			return super.getLastModified(aRequest);
		}

		// plugin resources are as new as the loaded plugin
		if (isPluginResourceRequest(aRequest))
		{
			// Files inside a plugin have no disk timestamp, so the plugin load time stands in for
			// all of them.
			return ThemeResourceServlet.getZenPluginLoaded().getTime();
		}

		try
		{
			return requestedFile(aRequest).lastModified();
		}
		catch (IOException e)
		{
			BravelixLog.logError("Couldn't access timestamp for resource: " + aRequest.getPathInfo(), e);
		}
		return super.getLastModified(aRequest);
	}

	/**
	 * @param aRequest
	 * @return True if the request is for a css bundle.
	 */
	protected boolean isCssBundle(HttpServletRequest aRequest)
	{
		return aRequest.getPathInfo().startsWith(CSS_BUNDLE_PATH);
	}

	protected boolean isJavascriptBundle(HttpServletRequest aRequest)
	{
		return aRequest.getPathInfo().startsWith(JS_BUNDLE_PATH);
	}

	/**
	 * @param aRequest
	 * @return True if the request should be served without rendering the underlying resource
	 */
	protected boolean isNoRender(HttpServletRequest aRequest)
	{
		return aRequest.getPathInfo().startsWith(NO_RENDER_SERVLET_PATH);
	}

	protected boolean isPluginResourceRequest(HttpServletRequest aRequest)
	{
		// Outside developer mode, resources other than theme plugin files are served from the plugin itself
		return !ExternalDevelopmentMode.isDeveloperMode()
			&& !aRequest.getPathInfo().startsWith(NO_RENDER_THEME_PLUGIN_SERVLET_PATH);
	}

	protected String javascriptBundleName(HttpServletRequest aRequest)
	{
		if (!isJavascriptBundle(aRequest))
		{
			return null;
		}

		String name = aRequest.getPathInfo().substring(JS_BUNDLE_PATH.length());
		return name.substring(0, name.indexOf(JS_BUNDLE_FILE_NAME));
	}

	/**
	 * Turns the incoming request into a file location. It will be AFTER the conversion to filename
	 *
	 * @param aRequest
	 * @throws IOException
	 */
	protected File requestedFile(HttpServletRequest aRequest)
		throws IOException
	{
		return new File(ThemeResourceServlet.getServerFileLocation(getRequestedFilename(aRequest)));
	}

	protected File requestedPluginFile(HttpServletRequest aRequest)
		throws IOException
	{
		return new File(ThemeResourceServlet.getPluginResource(getRequestedFilename(aRequest)));
	}

	/**
	 * @param aRequest
	 * @param aResponse
	 * @return True if the request is successfully served as a theme plugin resource.
	 */
	protected boolean serveThemePluginResource(HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws IOException
	{
		// In developer mode theme files are read from disk through the normal path instead.
		if (ExternalDevelopmentMode.isDeveloperMode())
		{
			return false;
		}

		Pattern pattern = Pattern.compile("/brikitservlet/designs/themes/([^/]+)/(.*)");
		Matcher matcher = pattern.matcher(aRequest.getPathInfo());
		if (!matcher.find())
		{
			return false;
		}

		// The first segment is the theme name and everything after it is the path within the
		// theme, e.g. "/brikitservlet/designs/themes/dark/css/a.css" gives "dark" and "css/a.css".
		String themeName = Confluence.urlDecode(matcher.group(1));
		if (!ThemePlugin.isPlugin(themeName))
		{
			return false;
		}

		ThemePlugin plugin = ThemePlugin.getPlugin(themeName);
		String requestedPath = Confluence.urlDecode(matcher.group(2));
		// A theme path that escapes its folder returns 404 and still counts as handled, so it
		// never falls through to the other handlers.
		if (!isContainedRelativePath(requestedPath))
		{
			aResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "The file you were looking for was not found");
			return true;
		}

		File absolutePath = plugin.absolutePath(requestedPath);
		serveWithoutRendering(absolutePath, aRequest, aResponse);
		return true;
	}

	/**
	 * If this is a request for a css bundle, serve it from the CSS cache without going through the rendering
	 * system.
	 *
	 * @param aRequest
	 * @param aResponse
	 */
	protected void serveCssBundle(HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws IOException
	{
		String bundleName = cssBundleName(aRequest);
		String css = "";
		// On a cache failure an IOException is raised so that an error status is sent instead.
		try
		{
			css = ThemeCssCache.getCSS(bundleName);
		}
		catch (ExecutionException ex)
		{
			BravelixLog.logError("Couldn't serve CSS for " + bundleName, ex);
			throw new IOException("Couldn't serve CSS for " + bundleName, ex);
		}
		// The length is counted in bytes of the response's character encoding.
		aResponse.setHeader("Content-Length", Long.toString(css.getBytes(aResponse.getCharacterEncoding()).length));
		setDistantExpiration(aResponse);
		aResponse.getWriter().print(css);
		aResponse.getWriter().flush();
	}

	protected void serveJavascriptBundle(HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws IOException
	{
		String bundleName = javascriptBundleName(aRequest);
		String javascript = "";
		try
		{
			javascript = ThemeJavaScriptCache.getJavaScript(bundleName);
		}
		catch (ExecutionException ex)
		{
			BravelixLog.logError("Couldn't serve JavaScript for " + bundleName, ex);
		}
		aResponse.setHeader("Content-Length", Long.toString(javascript.getBytes(aResponse.getCharacterEncoding()).length));
		setDistantExpiration(aResponse);
		aResponse.getWriter().print(javascript);
		aResponse.getWriter().flush();
	}

	/**
	 * Serves the requested resource from the plugin to the browser without rendering it.
	 *
	 * @param aRequest
	 * @param aResponse
	 * @throws IOException
	 */
	protected void servePluginResourceWithoutRendering(
		File requestedResource,
		HttpServletRequest aRequest,
		HttpServletResponse aResponse)
		throws IOException
	{
		PluginResourceDownloadStrategy strategy = (PluginResourceDownloadStrategy) ContainerManager
			.getInstance().getContainerContext()
			.createComponent(PluginResourceDownloadStrategy.class);
		setDistantExpiration(aResponse);
		try
		{
			strategy.setRequestedResource(requestedResource);
			strategy.serveFile(aRequest, aResponse);
		}
		catch (DownloadException e)
		{
			BravelixLog.logError("Error while serving file for request:" + aRequest.getRequestURI());
			if (!aResponse.isCommitted())
			{
				aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error while serving file");
			}
		}
	}

	/**
	 * Serves the requested file from disk to the browser without rendering it.
	 *
	 * @param aRequest
	 * @param aResponse
	 * @throws IOException
	 */
	protected void serveWithoutRendering(
		File requestedResource,
		HttpServletRequest aRequest,
		HttpServletResponse aResponse)
		throws IOException
	{
		ResourceDownloadStrategy strategy = (ResourceDownloadStrategy) ContainerManager.getInstance()
			.getContainerContext().createComponent(ResourceDownloadStrategy.class);

		// Directories are refused as well as missing files, so no folder is ever streamed.
		if (!requestedResource.exists() || requestedResource.isDirectory())
		{
			aResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "The file you were looking for was not found");
			return;
		}

		// The length is set before expiry and streaming so that it goes out with the headers.
		aResponse.setHeader("Content-Length", Long.toString(requestedResource.length()));
		setDistantExpiration(aResponse);
		try
		{
			strategy.setRequestedResource(requestedResource);
			strategy.serveFile(aRequest, aResponse);
		}
		catch (DownloadException e)
		{
			BravelixLog.logError("Error while serving file for request:" + aRequest.getRequestURI());
			if (!aResponse.isCommitted())
			{
				aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error while serving file");
			}
		}
	}

	/**
	 * Delegates to the plugin or file based serving method depending on isPluginResourceRequest.
	 *
	 * @param aRequest
	 * @param aResponse
	 * @throws IOException
	 */
	protected void serveWithoutRendering(HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws IOException
	{
		if (isPluginResourceRequest(aRequest))
		{
			servePluginResourceWithoutRendering(requestedPluginFile(aRequest), aRequest, aResponse);
		}
		else
		{
			serveWithoutRendering(requestedFile(aRequest), aRequest, aResponse);
		}
	}

	protected void setDistantExpiration(HttpServletResponse aResponse)
	{
		aResponse.setDateHeader("Expires", System.currentTimeMillis() + ONE_YEAR_IN_MILLISECONDS);
		// max-age is counted in seconds, yet the millisecond value is used here, so the actual
		// lifetime is far longer than one year.
		aResponse.setHeader("Cache-Control", "max-age=" + ONE_YEAR_IN_MILLISECONDS);
	}
}
