/*
 * Serves static theme resources over HTTP GET: files from the server's file area or from a theme
 * plugin, rendered library icons, and cached CSS and JavaScript bundles. doGet first checks the
 * path with validateRequest, then tries each handler in a fixed order. The boolean serve methods
 * return false when a path isn't theirs, so the next handler gets a turn. File and icon handlers
 * copy bytes through a download strategy into writeToResponse, while bundles are printed from
 * their caches. Both paths add far-future caching headers, and getLastModified gives the container
 * a timestamp for no-render paths.
 */
package com.bravelix.themepress.servlet;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.renderer.util.FileTypeUtil;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.icons.IconLibrary;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.ThemeCssCacheAcccessor;
import com.bravelix.themepress.settings.ThemeJavaScriptCacheAcccessor;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.support.PluginResourceDownloadStrategy;
import com.bravelix.themepress.support.ResourceDownloadStrategy;
import com.bravelix.themepress.toolkit.macros.LibraryIconMacro;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves files that can be fetched from the server, processed, and returned.
 */
@AnonymousSiteAccess
public class BravelixServlet extends HttpServlet {

  public static final String CSS_BUNDLE_FILE_NAME = "/combined.css";
  public static final String JS_BUNDLE_FILE_NAME = "/combined.js";

  public static final String SPACE_KEY_PARAMETER = "spaceKey";
  public static final String PAGE_ID_PARAMETER = "pageId";
  public static final String CONTEXT_KEY = "context";
  public static final String CONTEXT_PATH_KEY = "contextPath";

  /**
   * 1000 × 60 × 60 × 24 × 365 = 31,536,000,000 ms; the L suffixes keep the product in long
   * arithmetic, since an int would overflow past about 2.1 billion.
   */
  public static final long ONE_YEAR_IN_MILLISECONDS =
      1000L * 60L * 60L * 24L * 365L;

  /**
   * A path segment equal to this marks an icon option as skipped, so the handler uses its default
   * while later segments keep their positions.
   */
  protected static final String SKIP_PARAM = "_";

  protected static final String NO_RENDER_SERVLET_PATH =
      "/brikitservlet/";

  public static final String RAW_ICON_LIBRARY_SERVLET_PATH =
      NO_RENDER_SERVLET_PATH + "library/icons/";

  public static final String THEMED_ICON_LIBRARY_SERVLET_PATH =
      NO_RENDER_SERVLET_PATH + "library/icons/themed/";

  protected static final String NO_RENDER_THEME_PLUGIN_SERVLET_PATH =
      NO_RENDER_SERVLET_PATH + "designs/themes/";

  protected static final String CSS_BUNDLE_PATH = "/cssbundle/";
  protected static final String JS_BUNDLE_PATH = "/jsbundle/";

  /**
   * Parses a border width from a URL segment; unparsable text such as "abc" yields 0 instead of an
   * exception, while "1.5" yields 1.5.
   */
  public static float floatValue(String value) {
    try {
      return Float.parseFloat(value);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Strips the leading slash and an optional "brikitservlet/" prefix, then URL-decodes; path info
   * "/brikitservlet/css/a%20b.css" gives "css/a b.css".
   */
  protected static String getRequestedFilename(HttpServletRequest aRequest)
      throws IOException {
    String path = aRequest.getPathInfo();
    String filename = path.substring(1);
    if (filename.startsWith("brikitservlet/")) {
      filename = filename.substring("brikitservlet/".length());
    }
    return Confluence.urlDecode(filename);
  }

  /**
   * Returns SC_ACCEPTED when the path is usable and SC_METHOD_NOT_ALLOWED otherwise; doGet
   * compares only against SC_ACCEPTED.
   */
  protected static int validateRequest(HttpServletRequest aRequest)
      throws IOException {
    String path = aRequest.getPathInfo();
    String filename = path.substring(1);
    if (filename.startsWith("brikitservlet/")) {
      filename = filename.substring("brikitservlet/".length());
    }
    // The decoded name is resolved as a relative File and canonicalized, which collapses "." and
    // ".." segments; backslashes become slashes so the suffix comparison also works on Windows
    // paths.
    String actualPath = new File(
        Confluence.urlDecode(filename)).getCanonicalPath().replace('\\', '/');
    String requestedPath = Confluence.urlDecode(filename).replace('\\', '/');
    // A name such as "a/../b.css" canonicalizes to a path ending in "/b.css", which does not end
    // with "a/../b.css", so any request whose path changes under canonicalization is refused.
    if (!actualPath.endsWith(requestedPath)) {
      BravelixLog.logWarning("Not a valid requested file in "
          + aRequest.getRequestURL());
      return HttpServletResponse.SC_METHOD_NOT_ALLOWED;
    }

    // An empty name passes the suffix check, because every string ends with "", so it needs this
    // separate test.
    if (filename.length() == 0) {
      BravelixLog.logWarning("No file was requested in "
          + aRequest.getRequestURL());
      return HttpServletResponse.SC_METHOD_NOT_ALLOWED;
    }

    return HttpServletResponse.SC_ACCEPTED;
  }

  /**
   * A content type present on the request wins; otherwise the type comes from the file extension,
   * with plain text for an empty name and octet-stream for unknown ones. Matching is
   * case-sensitive, so "A.PNG" falls through to octet-stream.
   */
  protected String contentType(HttpServletRequest aRequest, String filename) {
    String type = aRequest.getContentType();
    if (BravelixString.isSet(type)) {
      return type;
    }
    if (!BravelixString.isSet(filename)) {
      return "text/plain";
    }
    if (filename.endsWith(".js")) {
      return "text/javascript";
    }
    if (filename.endsWith(".css")) {
      return "text/css";
    }
    if (filename.endsWith(".png")) {
      return "image/png";
    }
    if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
      return "image/jpeg";
    }
    if (filename.endsWith(".gif")) {
      return "image/gif";
    }
    if (filename.endsWith(".bmp")) {
      return "image/bmp";
    }
    if (filename.endsWith(".tif") || filename.endsWith(".tiff")) {
      return "image/tiff";
    }
    return "application/octet-stream";
  }

  protected String cssBundleName(HttpServletRequest aRequest) {
    if (!isCssBundle(aRequest)) {
      return null;
    }
    // Returns whatever follows "/cssbundle/", e.g. "main" for "/cssbundle/main", which
    // serveCssBundle uses as the cache key.
    return aRequest.getPathInfo().substring(CSS_BUNDLE_PATH.length());
  }

  @Override
  protected void doGet(
      HttpServletRequest aRequest,
      HttpServletResponse aResponse)
      throws ServletException, IOException {
    if (validateRequest(aRequest) != HttpServletResponse.SC_ACCEPTED) {
      aResponse.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
    else {
      try {
        // A first guess from the path; the icon handlers and writeToResponse may set the type
        // again later.
        aResponse.setContentType(
            FileTypeUtil.getContentType(aRequest.getPathInfo()));
        // Order matters: theme plugin and icon paths all start with the no-render prefix, so they
        // are tried before isNoRender. The themed icon path lies under the raw icon path, so it is
        // tried first. A path matching no branch gets an empty body.
        if (serveThemePluginResource(aRequest, aResponse)) {
          // Nothing to do
        }
        else if (serveThemedLibraryIcon(aRequest, aResponse)) {
          // Nothing to do
        }
        else if (serveLibraryIcon(aRequest, aResponse)) {
          // Nothing to do
        }
        else if (isNoRender(aRequest)) {
          serveWithoutRendering(aRequest, aResponse);
        }
        else if (isCssBundle(aRequest)) {
          serveCssBundle(aRequest, aResponse);
        }
        else if (isJavascriptBundle(aRequest)) {
          serveJavascriptBundle(aRequest, aResponse);
        }
      }
      catch (IOException anException) {
        // Drops buffered output so the error page isn't appended to it; bytes already committed to
        // the client cannot be taken back.
        aResponse.resetBuffer();
        aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
            anException.toString());
      }
    }
    // Runs on every path, including after sendError.
    aResponse.flushBuffer();
  }

  @Override
  public long getLastModified(HttpServletRequest aRequest) {
    // Only no-render paths report a timestamp; the HttpServlet default returns -1, meaning
    // unknown, so the container does not answer conditional requests for the other paths.
    if (!isNoRender(aRequest)) {
      return super.getLastModified(aRequest);
    }

    // Plugin resources are not read from the server's file area, so the plugin load time is
    // reported as their modification time.
    if (isPluginResourceRequest(aRequest)) {
      return ThemeResourceServlet.getZenPluginLoaded().getTime();
    }

    // File.lastModified returns 0 for a missing file rather than throwing; the catch covers the
    // IOException declared by the path lookup.
    try {
      return requestedFile(aRequest).lastModified();
    }
    catch (IOException e) {
      BravelixLog.logError("Couldn't access timestamp for resource: "
          + aRequest.getPathInfo(), e);
      return super.getLastModified(aRequest);
    }
  }

  protected boolean isCssBundle(HttpServletRequest aRequest) {
    return aRequest.getPathInfo().startsWith(CSS_BUNDLE_PATH);
  }

  protected boolean isJavascriptBundle(HttpServletRequest aRequest) {
    return aRequest.getPathInfo().startsWith(JS_BUNDLE_PATH);
  }

  protected boolean isNoRender(HttpServletRequest aRequest) {
    return aRequest.getPathInfo().startsWith(NO_RENDER_SERVLET_PATH);
  }

  /**
   * True when not in developer mode and the request is not under the theme
   * plugin servlet path.
   */
  protected boolean isPluginResourceRequest(HttpServletRequest aRequest) {
    // Outside developer mode, every no-render path except the theme-plugin one is read from plugin
    // resources rather than the server's file area.
    return !ExternalDevelopmentMode.isDeveloperMode()
        && !aRequest.getPathInfo().startsWith(NO_RENDER_THEME_PLUGIN_SERVLET_PATH);
  }

  protected String javascriptBundleName(HttpServletRequest aRequest) {
    if (!isJavascriptBundle(aRequest)) {
      return null;
    }
    return aRequest.getPathInfo().substring(JS_BUNDLE_PATH.length());
  }

  protected File requestedFile(HttpServletRequest aRequest)
      throws IOException {
    return new File(
        ThemeResourceServlet.getServerFileLocation(getRequestedFilename(aRequest)));
  }

  protected File requestedPluginFile(HttpServletRequest aRequest)
      throws IOException {
    return new File(
        ThemeResourceServlet.getPluginResource(getRequestedFilename(aRequest)));
  }

  protected void serveCssBundle(HttpServletRequest aRequest,
      HttpServletResponse aResponse) throws IOException {
    String bundleName = cssBundleName(aRequest);
    // The CSS comes from the shared theme CSS cache keyed by the bundle name, not from a file on
    // disk.
    String css = ThemeCssCacheAcccessor.getThemeCssCache().getCSS(bundleName);
    aResponse.setContentType("text/css");
    // Content-Length counts encoded bytes, not characters, so the string is encoded with the
    // response charset that the writer also uses; in UTF-8, "é" is one character but two bytes.
    aResponse.setHeader("Content-Length", Long.toString(css.getBytes(aResponse.getCharacterEncoding()).length));
    setDistantExpiration(aResponse);
    aResponse.getWriter().print(css);
    aResponse.getWriter().flush();
  }

  protected void serveJavascriptBundle(HttpServletRequest aRequest,
      HttpServletResponse aResponse) throws IOException {
    String bundleName = javascriptBundleName(aRequest);
    String javascript =
        ThemeJavaScriptCacheAcccessor.getThemeJavaScriptCache().
            getJavaScript(bundleName);
    // Follows the same steps as serveCssBundle: byte length in the response charset, year-long
    // caching, then output through the character writer.
    aResponse.setContentType("text/javascript");
    aResponse.setHeader("Content-Length", Long.toString(javascript.getBytes(aResponse.getCharacterEncoding()).length));
    setDistantExpiration(aResponse);
    aResponse.getWriter().print(javascript);
    aResponse.getWriter().flush();
  }

  protected boolean serveLibraryIcon(HttpServletRequest aRequest,
      HttpServletResponse aResponse) throws IOException {
    // find() is not anchored, so the prefix may appear anywhere in the path info; group 1 is
    // everything after it.
    Pattern pattern = Pattern.compile(
        RAW_ICON_LIBRARY_SERVLET_PATH + "(.*)");
    Matcher matcher = pattern.matcher(aRequest.getPathInfo());
    if (!matcher.find()) {
      return false;
    }
    // Segments are read in order: theme, icon, image color, icon size, image size, field color,
    // field size, field radius, border color, border width. An absent trailing segment or "_"
    // selects the default.
    BravelixList<String> bits = BravelixString.split(matcher.group(1), "/");
    if (bits.isEmpty()) {
      return false;
    }

    String themeName = Confluence.urlDecode(bits.remove(0));

    // Returning false lets doGet try the next handler when the first segment names no theme
    // plugin.
    if (!ThemePlugin.isPlugin(themeName)) {
      return false;
    }

    String iconName = bits.isEmpty()
        ? "___unspecified_library_icon___"
        : Confluence.urlDecode(bits.remove(0));

    String imageColorKey =
        bits.isEmpty() ? SKIP_PARAM :
            Confluence.urlDecode(bits.remove(0));
    if (SKIP_PARAM.equals(imageColorKey)) {
      imageColorKey = "primaryColor";
    }

    int iconSize = bits.isEmpty() ? 0
        : BravelixNumber.integerValue(Confluence.urlDecode(bits.remove(0)));

    int imageSize = bits.isEmpty() ? 0
        : BravelixNumber.integerValue(Confluence.urlDecode(bits.remove(0)));

    String fieldColorKey =
        bits.isEmpty() ? SKIP_PARAM :
            Confluence.urlDecode(bits.remove(0));
    if (SKIP_PARAM.equals(fieldColorKey)) {
      fieldColorKey = "transparent";
    }

    int fieldSize = bits.isEmpty() ? 0
        : BravelixNumber.integerValue(Confluence.urlDecode(bits.remove(0)));

    int fieldRadius = bits.isEmpty() ? 0
        : BravelixNumber.integerValue(Confluence.urlDecode(bits.remove(0)));

    String borderColorKey =
        bits.isEmpty() ? SKIP_PARAM :
            Confluence.urlDecode(bits.remove(0));
    if (SKIP_PARAM.equals(borderColorKey)) {
      borderColorKey = "transparent";
    }

    float borderWidth = bits.isEmpty() ? 0
        : floatValue(Confluence.urlDecode(bits.remove(0)));

    // When no image size is given, it is 80% of the larger of icon and field size: icon 40 and
    // field 50 give round(0.8 × 50) = 40, and with both 0 it stays 0.
    if (imageSize == 0) {
      imageSize = (int) Math.round(0.8
          * Math.max(iconSize, fieldSize));
    }

    File iconFile =
        IconLibrary.getIcon(themeName, iconName, imageColorKey, iconSize,
            imageSize, fieldColorKey, fieldSize, fieldRadius, borderColorKey,
            borderWidth);

    // The content type is taken from the file that the icon library returns, not from the request
    // path.
    aResponse.setContentType(FileTypeUtil.getContentType(iconFile));
    serveWithoutRendering(iconFile, aRequest, aResponse);
    return true;
  }

  /**
   * The plugin strategy opens the resource from the plugin, so no existence check is made here,
   * unlike serveWithoutRendering(File, ...).
   */
  protected void servePluginResourceWithoutRendering(File requestedResource,
      HttpServletRequest aRequest, HttpServletResponse aResponse)
      throws IOException {
    PluginResourceDownloadStrategy strategy =
        new PluginResourceDownloadStrategy(requestedResource);
    writeToResponse(strategy.getStreamForDownload(), aRequest, aResponse,
        requestedResource.getName());
  }

  protected boolean serveThemePluginResource(HttpServletRequest aRequest,
      HttpServletResponse aResponse) throws IOException {
    // In developer mode, theme plugin paths fall through to isNoRender, and
    // isPluginResourceRequest then sends them to the server file area.
    if (ExternalDevelopmentMode.isDeveloperMode()) {
      return false;
    }
    Pattern pattern = Pattern.compile(
        NO_RENDER_THEME_PLUGIN_SERVLET_PATH + "([^/]+)/(.*)");
    Matcher matcher = pattern.matcher(aRequest.getPathInfo());
    if (!matcher.find()) {
      return false;
    }

    String themeName = Confluence.urlDecode(matcher.group(1));
    if (!ThemePlugin.isPlugin(themeName)) {
      return false;
    }
    ThemePlugin plugin = ThemePlugin.getPlugin(themeName);

    String requestedPath = Confluence.urlDecode(matcher.group(2));
    File absolutePath = plugin.absolutePath(requestedPath);
    serveWithoutRendering(absolutePath, aRequest, aResponse);
    return true;
  }

  /**
   * The URL is like: themed/SPACE_KEY/ICON_NAME/SIZE/IMAGE_COLOR/FIELD_COLOR
   * /BORDER_COLOR
   */
  protected boolean serveThemedLibraryIcon(HttpServletRequest aRequest,
      HttpServletResponse aResponse) throws IOException {
    Pattern pattern = Pattern.compile(
        THEMED_ICON_LIBRARY_SERVLET_PATH + "(.*)");
    Matcher matcher = pattern.matcher(aRequest.getPathInfo());
    if (!matcher.find()) {
      return false;
    }
    // Segments are space key, icon name, size name, image color, field color and border color; "_"
    // or an absent segment selects the default.
    BravelixList<String> bits = BravelixString.split(matcher.group(1), "/");
    if (bits.isEmpty()) {
      return false;
    }

    String spaceKey = Confluence.urlDecode(bits.remove(0));

    // The theme comes from the space's settings rather than the URL, so the icon follows whatever
    // theme that space uses.
    String themeName = BravelixThemeSettings.getThemeName(spaceKey);
    if (!ThemePlugin.isInstalled(themeName)) {
      return false;
    }

    String iconName = bits.isEmpty()
        ? "___unspecified_library_icon___"
        : Confluence.urlDecode(bits.remove(0));

    String iconSizeName = bits.isEmpty() ? SKIP_PARAM :
        Confluence.urlDecode(bits.remove(0));
    if (SKIP_PARAM.equals(iconSizeName)) {
      iconSizeName = IconLibrary.defaultIconSize(iconName);
    }

    String imageColorKey =
        bits.isEmpty() ? SKIP_PARAM : Confluence.urlDecode(bits.remove(0));
    if (SKIP_PARAM.equals(imageColorKey)) {
      imageColorKey = "primaryColor";
    }

    // Unlike in serveLibraryIcon, absent field and border colors stay null rather than becoming
    // "transparent"; null and "transparent" both count as none below.
    String fieldColorKey = bits.isEmpty() ? null : Confluence.urlDecode(bits.remove(0));
    if (SKIP_PARAM.equals(fieldColorKey)) {
      fieldColorKey = null;
    }

    String borderColorKey = bits.isEmpty() ? null : Confluence.urlDecode(bits.remove(0));
    if (SKIP_PARAM.equals(borderColorKey)) {
      borderColorKey = null;
    }

    // The size name is looked up in both LibraryIconMacro.iconSizes and borderSizes, which map it
    // to a pixel size and a border width.
    int iconSize = LibraryIconMacro.iconSizes.get(iconSizeName);

    boolean hasBorder = BravelixString.isSet(borderColorKey)
        && !"transparent".equals(borderColorKey);
    boolean hasField = BravelixString.isSet(fieldColorKey)
        && !"transparent".equals(fieldColorKey);
    // A field or border shrinks the field to 80% of the icon, and the image to 80% of that: icon
    // 32 gives field round(25.6) = 26 and image round(20.8) = 21. Without either, the field stays
    // 32 and the image is round(25.6) = 26.
    int fieldSize = (hasBorder || hasField)
        ? (int) Math.round(0.8 * iconSize)
        : iconSize;

    int imageSize = (int) Math.round(0.8
        * Math.min(iconSize, fieldSize));

    int fieldRadius = fieldSize;

    float borderWidth = LibraryIconMacro.borderSizes.get(iconSizeName);

    File iconFile =
        IconLibrary.getIcon(themeName, iconName, imageColorKey, iconSize,
            imageSize, fieldColorKey, fieldSize, fieldRadius, borderColorKey,
            borderWidth);

    aResponse.setContentType(FileTypeUtil.getContentType(iconFile));
    serveWithoutRendering(iconFile, aRequest, aResponse);
    return true;
  }

  protected void serveWithoutRendering(File requestedResource,
      HttpServletRequest aRequest, HttpServletResponse aResponse)
      throws IOException {
    // Missing files and directories both get a 404 instead of a body.
    if (requestedResource.exists() && !requestedResource.isDirectory()) {
      ResourceDownloadStrategy strategy =
          new ResourceDownloadStrategy(requestedResource);
      writeToResponse(strategy.getStreamForDownload(), aRequest, aResponse,
          requestedResource.getName());
    }
    else {
      aResponse.sendError(HttpServletResponse.SC_NOT_FOUND,
          "The file you were looking for was not found");
    }
  }

  /**
   * Picks the source for a generic no-render path: plugin resources when isPluginResourceRequest
   * holds, otherwise the server's file area.
   */
  protected void serveWithoutRendering(HttpServletRequest aRequest,
      HttpServletResponse aResponse) throws IOException {
    if (isPluginResourceRequest(aRequest)) {
      servePluginResourceWithoutRendering(requestedPluginFile(aRequest),
          aRequest, aResponse);
    }
    else {
      serveWithoutRendering(requestedFile(aRequest), aRequest, aResponse);
    }
  }

  protected void setDistantExpiration(HttpServletResponse aResponse) {
    // expire one year in the future
    aResponse.setDateHeader("Expires",
        System.currentTimeMillis() + ONE_YEAR_IN_MILLISECONDS);
    aResponse.setHeader("Cache-Control", //
        "max-age=" + ONE_YEAR_IN_MILLISECONDS);
  }

  protected void writeToResponse(InputStream inputStream,
      HttpServletRequest aRequest, HttpServletResponse aResponse,
      String filename)
      throws IOException {
    // Copies in 1024-byte chunks; read returns -1 only at end of stream, and the last read may
    // fill less than the buffer.
    byte[] bytes = new byte[1024];
    OutputStream outputStream = aResponse.getOutputStream();
    try {
      int count;
      while ((count = inputStream.read(bytes)) != -1) {
        outputStream.write(bytes, 0, count);
      }
      inputStream.close();
      aResponse.setContentType(contentType(aRequest, filename));
      setDistantExpiration(aResponse);
    }
    catch (Exception ex) {
      // A failure while copying appends an error message after whatever was already written, and
      // the status code stays unchanged.
      outputStream.write( //
          ("Failed to serve file: " + filename + ". "
              + ex.getMessage()).getBytes());
      aResponse.setContentType("text/plain");
    }
  }

}
