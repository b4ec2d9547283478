package com.bravelix.themepress.html;

import com.bravelix.core.util.BravelixString;

import org.jsoup.nodes.Element;

/**
 * Rich Links are nice previews of links in HTML.
 */
public class RichLinks {

  /**
   * Find all the links in the given html and add a rich link preview for each
   * link
   */
  public static String convertLinksInHTML(String html) {
    // Thumbnails are kept by default.
    return convertLinksInHTML(html, false);
  }

  /**
   * Find all the links in the given html and add a rich link preview for each
   * link
   */
  public static String convertLinksInHTML(String html,
      boolean ignoreThumbnails) {
    StringBuilder builder = new StringBuilder();

    /*
     * Any that have already been converted are wrapped in a rich-link-wrapper.
     * These are passed along as they are.
     */
    for (Element richLink : BravelixHTML.getElements(html,
        "div.rich-link-wrapper")) {
      builder.append(richLink.outerHtml());
    }
    // Anchors with the rich-link class are skipped, and all existing wrappers are appended before
    // any new preview, so the output holds only wrappers and previews.
    for (Element a : BravelixHTML.getElements(html, "a:not(.rich-link)")) {
      String href = a.attr("href");
      // Anchors with a missing or empty href add nothing.
      if (BravelixString.isSet(href)) {
        builder.append(RichLinkContent.render(href, ignoreThumbnails));
      }
    }
    return builder.toString();
  }
}
