/*
 * Fills the Velocity context for the topic-tree template, then renders it. It first validates the
 * space key and the three content-type switches, then adds the target space, the split label list,
 * label titles from TopicTree.labelTitles, the topic to expand, a default per-label limit and a
 * generated element id. execute is synchronized on the macro instance, so renders through the same
 * instance run one at a time.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.renderer.v2.RenderMode;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;
import com.bravelix.core.util.SafeId;
import com.bravelix.themepress.topictree.model.TopicTree;

import java.util.Map;

public class TopicTreeMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/topic-tree.vm";
	public static final String SPACE_FILTER_PARAM = "space-filter";
	public static final String SPACE_CATEGORIES_PARAM = "space-categories";
    public static final String EXCLUDE_SPACE_CATEGORIES_PARAM = "exclude-space-categories";
	public static final String LABELS_PARAM = "labels";
	public static final String LABEL_NAMES_PARAM = "label-names";
	public static final String CONVERT_PAGE_LABELS = "convert-page-labels";
	public static final String INCLUDE_PAGES_PARAM = "include-pages";
	public static final String INCLUDE_BLOGPOSTS_PARAM = "include-blogposts";
	public static final String INCLUDE_FILES_PARAM = "include-files";
	public static final String MAX_RESULTS_PER_LABEL_PARAM = "max-results-per-label";
	public static final int DEFAULT_MAX_RESULTS = 10;

	@Override
	public synchronized String execute(
			Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		
		if (hasStringValue("key") && !Confluence.isSpace(stringValue("key"))) {
			throw new MacroExecutionException("Specified space key '"
					+ stringValue("key") + "' does not exist.");
		}

		// At least one of pages, blog posts or files must be switched on, and all three false is
		// rejected here. The check comes before any context entry is added.
		if (!booleanValue(INCLUDE_PAGES_PARAM)
				&& !booleanValue(INCLUDE_BLOGPOSTS_PARAM)
				&& !booleanValue(INCLUDE_FILES_PARAM)) {
			throw new MacroExecutionException("No content types specified. Choose to include pages, blogposts, and/or files.");
		}

		Space space = hasStringValue("key") ? spaceFromValue("key") : getSpace();
		// labelList holds the split labels parameter. labelTitles receives the raw labels string
		// together with label-names.
		velocityContextAdd("labelList", commaSeparatedListValue(LABELS_PARAM));
		
		Map<String, String> labelTitles = TopicTree.labelTitles(
				getPage(), stringValue(LABELS_PARAM), stringValue(LABEL_NAMES_PARAM));
		velocityContextAdd("labelTitles", labelTitles);
		
		// The request parameter "topic" wins. Only when it is unset does the loop pick the first
		// listed label that the current page carries: labels "a,b,c" on a page labelled b and c
		// gives "b". If no label matches, topic keeps the unset request value.
		String topic = Confluence.getHttpRequestParameter("topic");
		if (!BravelixString.isSet(topic)) {
			for (String label : commaSeparatedListValue(LABELS_PARAM)) {
				if (Confluence.hasLabel(getPage(), label)) {
					topic = label;
					break;
				}
			}
		}
		velocityContextAdd("topic", topic);
		
		// The default of 10 is added only when the parameter has no string value. When it is set,
		// this method adds nothing under that key.
		if (!hasStringValue(MAX_RESULTS_PER_LABEL_PARAM)) {
			velocityContextAdd(MAX_RESULTS_PER_LABEL_PARAM, DEFAULT_MAX_RESULTS);
		}
		
		velocityContextAdd("space", space);
		// SafeId.safeId derives the element id from the "topic-tree" prefix for the template.
		velocityContextAdd("topic-tree-id", SafeId.safeId("topic-tree"));

		return renderTemplate(TEMPLATE_NAME);
	}
	
	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.INLINE;
	}

	@Override
	public boolean isInline() {
	    return true;
	}
	 
	@Override /* com.atlassian.confluence.macro.Macro */
	public OutputType getOutputType() {
	    return OutputType.INLINE;
	}
}
