package com.bravelix.themepress.topictree.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.topictree.model.BravelixLabel;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds label-to-title maps for the topic tree.
 */
public class TopicTree
{
   /**
    * Creates a map of labels to their display titles. Labels come from the
    * page, 'labels', and 'labelNameMapping' in that order; later entries
    * override earlier ones.
    * 
    * @param abstractPage page whose labels are included
    * @param labels comma separated labels
    * @param labelNameMapping comma separated "label=Title" pairs
    * @return map of label to title
    */
   public static Map<String, String> labelTitles(AbstractPage abstractPage, String labels, String labelNameMapping)
   {
      // Because later puts overwrite, a mapping "foo=Bar" wins over the humanized title from the
      // page or the labels list.
      Map<String, String> labelTitles = new HashMap<String, String>();
      // Puts topics included in page
      for (String label : BravelixString.split(Confluence.getLabelString(abstractPage)))
      {
         labelTitles.put(label, BravelixLabel.humanize(label));
      }

      // Puts topics in 'labels' parameter
      for (String label : BravelixString.splitCommaSeparated(labels))
      {
         labelTitles.put(label, BravelixLabel.humanize(label));
      }

      // Puts label names in 'labelNameMapping' parameter
      for (String labelPair : BravelixString.splitCommaSeparated(labelNameMapping))
      {
         // combine each old-label and new-name
         BravelixList pair = new BravelixList(BravelixString.split(labelPair, "="));
         // Only "label=Title" and bare "label" entries are used; a pair that splits into three or
         // more parts, such as "a=b=c", is ignored.
         if (pair.size() == 2)
         {
            labelTitles.put((String) pair.first(), (String) pair.last());
         }
         else if (pair.size() == 1)
         {
            // A bare entry is titleized rather than humanized, so its title can differ from one
            // given by the page or the labels list.
            labelTitles.put((String) pair.first(), BravelixString.titleize((String) pair.first()));
         }
      }
      return labelTitles;
   }
}
