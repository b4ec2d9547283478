/*
 * Answers a GET request with one page of search hits for a single label, serialized as JSON.
 * execute builds a content-type list from the include flags and runs one search with the space,
 * type, label, paging and sort settings taken from the request parameters. jsonSearchResults then
 * turns each hit into a JSON entry and puts a "More..." entry after the last allowed result.
 * Paging works by round trips: the "More..." entry carries the skipResults value the client sends
 * back to fetch the following hits.
 */
package com.bravelix.themepress.topictree.actions;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.json.json.JsonArray;
import com.atlassian.confluence.json.json.JsonObject;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchFieldMappings;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.topictree.model.ContentSearch;
import com.bravelix.themepress.topictree.model.BravelixLabel;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.actions.ThemePressActionSupport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

/**
 * The class and its execute method are both marked for anonymous site access, so the action can be
 * reached without logging in.
 */
@AnonymousSiteAccess
public class LoadTopicTreeAction extends ThemePressActionSupport
{
   /**
    * How many hits the search skips; the "More..." entry asks for the next ones.
    */
   protected int skipResults;
   /**
    * Zero means no limit; any other value caps how many real results are listed before the
    * "More..." entry.
    */
   protected int maxResultsPerLabel;
   /**
    * A single label; it is passed through BravelixLabel.labelize for the search and is copied
    * unchanged into every JSON entry, including the "More..." entry.
    */
   protected String label;
   protected String labels;
   protected String labelNames;
   protected String expandTopic;
   protected String order;
   protected boolean includePages;
   protected boolean includeBlogposts;
   protected boolean includeFiles;
   /**
    * Used twice in the search: once for the space-category query and once, with the parsed keys,
    * for the in-space query.
    */
   protected String spaceFilter;
   /**
    * A comma-separated value, split with BravelixString.splitCommaSeparated before it reaches the
    * in-space query together with the current space key.
    */
   protected String spaceKeysOrCategories;

   public String getExpandTopic()
   {
      return expandTopic;
   }

   public String getLabel()
   {
      return label;
   }

   public String getLabelNames()
   {
      return labelNames;
   }

   public String getLabels()
   {
      return labels;
   }

   public int getMaxResultsPerLabel()
   {
      return maxResultsPerLabel;
   }

   public String getOrder()
   {
      return order;
   }

   public int getSkipResults()
   {
      return skipResults;
   }

   public String getSpaceFilter()
   {
      return spaceFilter;
   }

   public String getSpaceKeysOrCategories()
   {
      return spaceKeysOrCategories;
   }

   public boolean isIncludeBlogposts()
   {
      return includeBlogposts;
   }

   public boolean isIncludeFiles()
   {
      return includeFiles;
   }

   public boolean isIncludePages()
   {
      return includePages;
   }

   /**
    * Only GET is permitted. Both outcomes end in a JSON string: "success" after setResult, and
    * "error" after setJSONError.
    */
   @PermittedMethods(HttpMethod.GET)
   @AnonymousSiteAccess
   @Override
   public String execute() throws Exception
   {
      SearchResults searchResults;

      try
      {
         // Each include flag adds one content type. With pages and files on and blog posts off,
         // the list is [PAGE, ATTACHMENT].
         List<ContentTypeEnum> contentTypes = new ArrayList<ContentTypeEnum>();
         if (isIncludePages())
         {
            contentTypes.add(ContentTypeEnum.PAGE);
         }
         
         if (isIncludeBlogposts())
         {
            contentTypes.add(ContentTypeEnum.BLOG);
         }
         
         if (isIncludeFiles())
         {
            contentTypes.add(ContentTypeEnum.ATTACHMENT);
         }

         // Paging example: with skipResults 6 and maxResultsPerLabel 3, the subset filter starts
         // at hit 6 and asks for 4 hits. With a limit of 0, the filter gets 0 as its count.
         searchResults = ContentSearch.searchByDateAndLabel( //
               getFieldsToFetch(),//
               // filter
               ContentSearch.spaceCategoryQuery(getSpaceFilter()), //
               // keys or categories
               ContentSearch.inSpaceQuery( //
                     getSpaceFilter(), //
                     BravelixString.splitCommaSeparated(getSpaceKeysOrCategories()), //
                     getSpaceKey()), //
               ContentSearch.contentTypeQuery(contentTypes), //
               null, //
               ContentSearch.labelQuery(BravelixLabel.labelize(getLabel())), //
               null, //
               // one hit past the limit tells that a "More..." entry is needed
               ContentSearch.subsetResultFilter(getSkipResults(), //
                     getMaxResultsPerLabel() == 0 ? 0 : getMaxResultsPerLabel() + 1), //
               ContentSearch.searchSort(getOrder()));
      }
      catch (InvalidSearchException ise)
      {
         // The same localized message is recorded twice: as a Struts action error with the
         // exception as its argument, and as the JSON error the client gets.
         addActionError(Confluence.getText("contentbylabel.error.run-search"), //
               new Object[]
               { ise });
         setJSONError(Confluence.getText("contentbylabel.error.run-search"));
         return "error";
      }

      // The response shape is {"result": [...], "success": "true"}. Note that success is the
      // string "true", not a JSON boolean.
      JsonObject json = new JsonObject();
      json.setProperty("result", jsonSearchResults(searchResults));
      json.setProperty("success", "true");
      setResult(json.serialize());

      return "success";
   }
   
   /**
    * Limits what the search loads for each hit to seven index fields. Title, space name, creation
    * date, creator and URL path are among them, and jsonSearchResults reads those from every
    * result.
    */
   protected Set<String> getFieldsToFetch()
   {
      Set<String> fields = new HashSet<String>();
      fields.add(SearchFieldMappings.HANDLE.getName());
      fields.add(SearchFieldMappings.CONTENT_VERSION.getName());
      fields.add(SearchFieldMappings.TITLE.getName());
      fields.add(SearchFieldMappings.PAGE_URL_PATH.getName());
      fields.add(SearchFieldMappings.SPACE_NAME.getName());
      fields.add(SearchFieldMappings.CREATION_DATE.getName());
      fields.add(SearchFieldMappings.CREATOR.getName());
      return fields;
   }

   /**
    * Entries keep the search order. Each hit at position count >= maxResultsPerLabel becomes a
    * "More..." entry instead of a result. Because the search asks for at most limit + 1 hits, at
    * most one such entry normally appears.
    */
   protected JsonArray jsonSearchResults(SearchResults searchResults)
   {
      JsonArray jsonResults = new JsonArray();

      int count = 0;
      for (SearchResult result : searchResults)
      {
         // The search gives at most one hit past the limit: with a limit of 3, 3 results and
         // then one "More..." entry.
         if ((getMaxResultsPerLabel() != 0) && (count >= getMaxResultsPerLabel()))
         {
            JsonObject jsonResult = new JsonObject()//
                  .setProperty("title", "More...") //
                  .setProperty("skipResults", Integer.valueOf(getMaxResultsPerLabel() + skipResults)) //
                  .setProperty("label", label)//
                  .setProperty("url", Confluence.getContextPath() + "/plugins/bravelix/topictree/loadcontent.action");

            jsonResults.add(jsonResult);
         }
         else
         {
            // Both name fields start as the same localized "anonymous" text and are replaced only
            // when the result has a creator user.
            String name = Confluence.getText("com.bravelix.themepress.topic-tree.anonymous");
            String fullName = Confluence.getText("com.bravelix.themepress.topic-tree.anonymous");
            if (result.getCreatorUser() != null)
            {
               name = result.getCreatorUser().getName();
               fullName = result.getCreatorUser().getFullName();
            }
            JsonObject jsonResult = new JsonObject() //
                  .setProperty("title", result.getDisplayTitle()) //
                  .setProperty("spaceName", result.getSpaceName())//
                  .setProperty("label", label) //
                  .setProperty("createDate", result.getCreationDate()) //
                  .setProperty("creatorUsername", name) //
                  .setProperty("creatorFullName", fullName) //
                  .setProperty("url", Confluence.getContextPath() + result.getUrlPath());

            jsonResults.add(jsonResult);
         }

         count++;
      }

      return jsonResults;
   }
   
   @StrutsParameter
   public void setExpandTopic(String expandTopic)
   {
      this.expandTopic = expandTopic;
   }
   
   @StrutsParameter
   public void setIncludeBlogposts(boolean includeBlogposts)
   {
      this.includeBlogposts = includeBlogposts;
   }
   
   @StrutsParameter
   public void setIncludeFiles(boolean includeFiles)
   {
      this.includeFiles = includeFiles;
   }

   @StrutsParameter
   public void setIncludePages(boolean includePages)
   {
      this.includePages = includePages;
   }

   @StrutsParameter
   public void setLabel(String label)
   {
      this.label = label;
   }

   @StrutsParameter
   public void setLabelNames(String labelNames)
   {
      this.labelNames = labelNames;
   }

   @StrutsParameter
   public void setLabels(String labels)
   {
      this.labels = labels;
   }

   @StrutsParameter
   public void setMaxResultsPerLabel(int maxResultsPerLabel)
   {
      this.maxResultsPerLabel = maxResultsPerLabel;
   }

   @StrutsParameter
   public void setOrder(String order)
   {
      this.order = order;
   }

   @StrutsParameter
   public void setSkipResults(int skipResults)
   {
      this.skipResults = skipResults;
   }

   @StrutsParameter
   public void setSpaceFilter(String spaceFilter)
   {
      this.spaceFilter = spaceFilter;
   }

   @StrutsParameter
   public void setSpaceKeysOrCategories(String spaceKeysOrCategories)
   {
      this.spaceKeysOrCategories = spaceKeysOrCategories;
   }
}
