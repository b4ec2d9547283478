/*
 * Holds one space category's theme name, its logo target space key and the names of its banner,
 * header, menu, layout and footer pages. Titles are built from the current name on each call, so a
 * null name gives a title ending in "null". Only the theme name and the logo target can change
 * after construction, through protected setters.
 */
package com.bravelix.themepress.settings;

/**
 * Per-category page names. Each title getter adds a fixed prefix, for example banner "main"
 * becomes ".bravelix.banner.main".
 */
public class SpaceArchitectSettings {
  /**
   * Arguments named as titles are stored as names. SpaceCategorySettings passes the JSON values in
   * this exact order, so reordering the parameters would mix up the fields.
   */
  public SpaceArchitectSettings(String themeName, String logoTargetSpaceKey,
      String bannerTitle, String headerTitle, String menuTitle,
      String homePageLayoutTitle, String layoutTitle,
      String blogLayoutTitle, String footerTitle) {
    this.themeName = themeName;
    this.logoTargetSpaceKey = logoTargetSpaceKey;
    this.bannerName = bannerTitle;
    this.headerName = headerTitle;
    this.menuName = menuTitle;
    this.homePageLayoutName = homePageLayoutTitle;
    this.layoutName = layoutTitle;
    this.blogLayoutName = blogLayoutTitle;
    this.footerName = footerTitle;
  }

  public String getBannerName() {
    return bannerName;
  }

  public String getBannerTitle() {
    return ".bravelix.banner." + getBannerName();
  }

  public String getBlogLayoutName() {
    return blogLayoutName;
  }

  /**
   * The blog, home page and regular layouts all share the ".bravelix.layout." prefix.
   */
  public String getBlogLayoutTitle() {
    return ".bravelix.layout."
        + getBlogLayoutName();
  }

  public String getFooterName() {
    return footerName;
  }

  public String getFooterTitle() {
    // A footer named "bottom" becomes ".bravelix.footer.bottom".
    return ".bravelix.footer." + getFooterName();
  }

  public String getHeaderName() {
    return headerName;
  }

  public String getHeaderTitle() {
    // A header named "top" becomes ".bravelix.header.top".
    return ".bravelix.header."
        + getHeaderName();
  }

  public String getHomePageLayoutName() {
    return homePageLayoutName;
  }

  public String getHomePageLayoutTitle() {
    // Home page and regular layouts share one prefix, so the same name gives the same title for
    // both; "wide" gives ".bravelix.layout.wide" either way.
    return ".bravelix.layout."
        + getHomePageLayoutName();
  }

  public String getLayoutName() {
    return layoutName;
  }

  public String getLayoutTitle() {
    return ".bravelix.layout."
        + getLayoutName();
  }

  public String getLogoTargetSpaceKey() {
    return logoTargetSpaceKey;
  }

  public String getMenuName() {
    return menuName;
  }

  public String getMenuTitle() {
    // A menu named "side" becomes ".bravelix.menu.side".
    return ".bravelix.menu." + getMenuName();
  }

  public String getThemeName() {
    return themeName;
  }

  protected void setLogoTargetSpaceKey(String logoTargetSpaceKey) {
    this.logoTargetSpaceKey = logoTargetSpaceKey;
  }

  protected void setThemeName(String themeName) {
    this.themeName = themeName;
  }

  protected String themeName;

  protected String logoTargetSpaceKey;

  protected String bannerName;

  protected String headerName;

  protected String menuName;

  protected String homePageLayoutName;

  protected String layoutName;

  protected String blogLayoutName;

  protected String footerName;
}
