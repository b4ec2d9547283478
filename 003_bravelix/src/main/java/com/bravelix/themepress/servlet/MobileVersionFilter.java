package com.bravelix.themepress.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.core.filters.AbstractHttpFilter;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.struts.xsrf.XsrfTokenGenerator;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixMobile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.util.ThemePress;

import jakarta.inject.Inject;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * This filter is used to enforce use of the full Confluence desktop rendering
 * of ThemePress pages on phones when a Confluence mobile plugin is enabled,
 * and manages the mobile switch cookies around it.
 */
@UnrestrictedAccess
public class MobileVersionFilter extends AbstractHttpFilter {

  private static final String BRAVELIX_MOBILE_SWITCH_COOKIE =
      "com.bravelix.themepress.confluence.mobile.switch";

  private static final String CONFLUENCE_MOBILE_DESKTOP_SWITCH_COOKIE =
      "confluence.mobile.desktop.switch";

  protected XsrfTokenGenerator xsrfTokenGenerator;

  @Inject
  public MobileVersionFilter(
      @ConfluenceImport XsrfTokenGenerator xsrfTokenGenerator) {
    this.xsrfTokenGenerator = xsrfTokenGenerator;
  }

  private static String getConfluenceMobileBypassURL(
      XsrfTokenGenerator xsrfTokenGenerator,
      HttpServletRequest request,
      AbstractPage abstractPage) {
    // The XSRF token is put in the bypass URL so that the bypass action accepts the request.
    String requestURL = Confluence.getBaseUrl()
        + "/plugins/bravelix/mobile/confluencemobilebypass.action?mobileBypass=true&atl_token="
        + Confluence.getToken(xsrfTokenGenerator, request);
    String queryString = request.getQueryString();
    // a display path (/display/KEY/Title) names its page in the path, not in the query
    if (request.getParameter("pageId") == null)
      queryString = "pageId=" + abstractPage.getId() + (queryString == null ? "" : "&" + queryString);
    return (queryString == null) ? requestURL
        : (requestURL + "&" + queryString);
  }

  @Override
  public void destroy() {
    // Nothing to destruct
  }

  @Override
  protected void doFilter(HttpServletRequest request,
                          HttpServletResponse response,
                          FilterChain filterChain)
      throws IOException, ServletException {
    if (!((request instanceof HttpServletRequest) 
        && (response instanceof HttpServletResponse))) {
      filterChain.doFilter(request, response);
      return;
    }

    // With neither mobile plugin enabled, there is no mobile view to suppress or cookie to manage.
    if (!ThemePress.isConfluenceMobilePluginEnabled()
        && !ThemePress.isConfluenceMobileWebPluginEnabled()) {
      filterChain.doFilter(request, response);
      return;
    }

    // If we're looking at a ThemePress page, we don't want to show the
    // Confluence mobile version.
    AbstractPage abstractPage = BravelixServletFilter.getPage(request);
    if ((abstractPage == null) || !ThemePress.canView(abstractPage)) {
      try {
        // Missing or unviewable pages are passed on as they are. Exceptions from later filters are
        // logged only at debug level and not rethrown.
        filterChain.doFilter(request, response);
      } 
      catch (Exception ex) {
        BravelixLog.logDebug("Theme Press mobile filter caught "
            + "an exception being thrown by Confluence or another plugin in "
            + "page-not-found or page-not-authorized scenarios.", ex);
      }
      return;
    }

    // Only phones that haven't already bypassed the mobile view are handled.
    if (!BravelixMobile.isPhone(request)
        || "true".equals(request.getParameter("mobileBypass"))) {
      filterChain.doFilter(request, response);
      return;
    }

    if (ThemePress.isThemePress(abstractPage)) {

      // Setting a cookie to remember whether they had a Confluence Mobile
      // Desktop Site View cookie previously or not.
      if (Confluence.getCookie(BRAVELIX_MOBILE_SWITCH_COOKIE) == null) {
        Cookie bravelixCookie = new Cookie(BRAVELIX_MOBILE_SWITCH_COOKIE,
            (Confluence.getCookieValue(
                CONFLUENCE_MOBILE_DESKTOP_SWITCH_COOKIE) == null)
                    ? "false" : "true");
        bravelixCookie.setPath("/");
        response.addCookie(bravelixCookie);
      }

      // Set cookie to persist the desktop site view for the mobile browser.
      Cookie desktopCookie = new Cookie(
          CONFLUENCE_MOBILE_DESKTOP_SWITCH_COOKIE, "true");
      desktopCookie.setPath(BravelixString.isSet(Confluence.getContextPath())
          ? Confluence.getContextPath() : "/");
      response.addCookie(desktopCookie);

      // Redirect to the bypass page on our ThemePress page.
      response.sendRedirect(getConfluenceMobileBypassURL(
          getXsrfTokenGenerator(), request, abstractPage));
      return;
    }

    // Otherwise, we're on a non-ThemePress Confluence page on a phone.
    // If the Bravelix mobile switch cookie exists, restore the desktop site
    // view state that was remembered before visiting a ThemePress page.
    if (Confluence.getCookie(BRAVELIX_MOBILE_SWITCH_COOKIE) != null) {
      // The cookie is read before both cookies are removed, because its value decides whether
      // desktop view is restored.
      Cookie bravelixCookie = Confluence.getCookie(BRAVELIX_MOBILE_SWITCH_COOKIE);

      // Remove the desktop switch cookie added while on ThemePress pages.
      Confluence.removeCookie(response,
          CONFLUENCE_MOBILE_DESKTOP_SWITCH_COOKIE);

      // Remove the Bravelix mobile switch cookie as well.
      Confluence.removeCookie(response,
          BRAVELIX_MOBILE_SWITCH_COOKIE);

      // If the desktop site view was active before, re-add it for this space.
      if (BravelixBoolean.booleanValue(bravelixCookie.getValue())) {
        Cookie desktopCookie = new Cookie(
            CONFLUENCE_MOBILE_DESKTOP_SWITCH_COOKIE, "true");
        // Restored desktop view applies only under this space's display path, not site-wide as
        // before.
        desktopCookie.setPath("/display/" + abstractPage.getSpaceKey());
        response.addCookie(desktopCookie);
      }
    }

    filterChain.doFilter(request, response);
    return;
  }

  public XsrfTokenGenerator getXsrfTokenGenerator() {
    return xsrfTokenGenerator;
  }

}
