/*
 * Inline macro that shows attachments carrying a label in a chosen or current space. It checks an
 * optional space key, searches labelled attachments, resolves each hit to its Attachment through
 * the containing page and file name, sorts them, and passes them with thumbnail sizes to a
 * Velocity template.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.AttachmentDateComparator;
import com.atlassian.confluence.util.AttachmentFileNameComparator;
import com.atlassian.renderer.v2.RenderMode;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ImageShowcaseMacro extends BravelixNoBodyMacro {
  public static final String TEMPLATE_NAME = "bravelix/templates/macros/image-showcase.vm";

  @Override
  public synchronized String execute(
      Map parameters, String body, ConversionContext conversionContext)
      throws MacroExecutionException {
    super.execute(parameters, body, conversionContext);

    // A given key must name an existing space; without a key the macro uses getSpace() instead.
    if (hasStringValue("key") && (Confluence.isSpace(stringValue("key")) == false)) {
      throw new MacroExecutionException("Specified space key '" + stringValue("key") + "' does not exist.");
    }

    Space space = hasStringValue("key") ? spaceFromValue("key") : getSpace();
    String label = stringValue("label", "showcase");
    // At most 1000 hits are requested, so larger sets are cut off.
    SearchResults searchResults = Confluence.findAttachmentsByLabel(space.getKey(), label, 1000);

    List<Attachment> attachments = new ArrayList<Attachment>();
    for (SearchResult result : searchResults) {
      AbstractPage abstractPage =
          Confluence.getPageOrBlogPost(result.getExtraFields().get("containingContentId"));
      String filename = result.getDisplayTitle();
      Attachment attachment = Confluence.getAttachment(abstractPage, filename);
      // Hits whose attachment cannot be resolved are skipped rather than failing the render.
      if (attachment != null) {
        attachments.add(attachment);
      }
    }

    velocityContextAdd("thumbnail-height", integerValue("thumbnail-height", 130));
    velocityContextAdd("thumbnail-width", integerValue("thumbnail-width", 80));

    String order = stringValue("sort-order", "name");
    // Matching is case-insensitive: name sorts by file name in the locale from
    // Confluence.getLocale(), newest uses the date comparator as is, and any other value uses the
    // reverse of that order.
    if ("name".equalsIgnoreCase(order)) {
      Collections.sort(attachments, new AttachmentFileNameComparator(Confluence.getLocale()));
    } else if ("newest".equalsIgnoreCase(order)) {
      Collections.sort(attachments, new AttachmentDateComparator());
    } else {
      Collections.sort(attachments, Collections.reverseOrder(new AttachmentDateComparator()));
    }

    velocityContextAdd("attachments", attachments);

    return renderTemplate(TEMPLATE_NAME);
  }

  public BufferedImage readImageAttachment(Attachment attachment) {
    return Confluence.readImageAttachment(attachment);
  }

  /**
   * Together with isInline and getOutputType, this marks the macro as inline content.
   */
  @Override
  public RenderMode getBodyRenderMode() {
    return RenderMode.INLINE;
  }

  @Override
  public boolean isInline() {
    return true;
  }

  @Override
  public Macro.OutputType getOutputType() {
    return Macro.OutputType.INLINE;
  }
}
