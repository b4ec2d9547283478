/*
 * Renders a topic tree of labelled content through a Velocity template. It first rejects an
 * unknown space key, and rejects the call if none of pages, blogposts or files is included. It
 * then resolves the space and puts the label list, label titles, current topic, result limit,
 * space and a generated element id into the Velocity context. The topic comes from the "topic"
 * request parameter or, failing that, from the page's labels.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.topictree.model.TopicTree;

import java.util.Map;

public class TopicTreeMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/topic-tree.vm";
	/**
	 * Parameter names of this macro. execute reads the labels, label-names and include-* names
	 * directly.
	 */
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
	/**
	 * Used only when max-results-per-label has no value. The template then receives the integer
	 * 10.
	 */
	public static final int DEFAULT_MAX_RESULTS = 10;

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

		if (macroContext.hasStringValue("key") && !Confluence.isSpace(macroContext.stringValue("key"))) {
			throw new MacroExecutionException("Specified space key '"
																		+ macroContext.stringValue("key") + "' does not exist.");
		}

		// At least one content type must be switched on. For example, include-pages true with the
		// other two false passes this check.
		if (!macroContext.booleanValue(INCLUDE_PAGES_PARAM)
				&& !macroContext.booleanValue(INCLUDE_BLOGPOSTS_PARAM)
				&& !macroContext.booleanValue(INCLUDE_FILES_PARAM)) {
			throw new MacroExecutionException("No content types specified. "
					+ "Choose to include pages, blogposts, and/or files.");
		}

		Space space = macroContext.hasStringValue("key")
																							  ? macroContext.spaceFromValue("key")
																							  : macroContext.getSpace();
		// The labels parameter is split at commas here. The same list drives the topic fallback
		// below.
		macroContext.velocityContextAdd("labelList", macroContext.commaSeparatedListValue(LABELS_PARAM));
		Map<String, String> labelTitles = TopicTree.labelTitles(
				macroContext.getPage(), macroContext.stringValue(LABELS_PARAM),
				macroContext.stringValue(LABEL_NAMES_PARAM));
		macroContext.velocityContextAdd("labelTitles", labelTitles);
		// Taken from the current HTTP request, so the same page can show a different topic per
		// request.
		String topic = Confluence.getHttpRequestParameter("topic");

		// Without a requested topic, default to the first configured label found on the page
		if (!BravelixString.isSet(topic)) {
			// Labels are tried in the order written in the parameter. With labels "a,b" and a page
			// labelled only "b", the topic becomes "b". If no label matches, the topic stays
			// unset.
			for (String label : macroContext.commaSeparatedListValue(LABELS_PARAM)) {
				if (Confluence.hasLabel(macroContext.getPage(), label)) {
					topic = label;
					break;
				}
			}
		}

		// Added even when still unset, so the template has to handle a missing topic.
		macroContext.velocityContextAdd("topic", topic);

		if (!macroContext.hasStringValue("max-results-per-label")) {
			macroContext.velocityContextAdd("max-results-per-label", DEFAULT_MAX_RESULTS);
		}

		macroContext.velocityContextAdd("space", space);
		// A generated id from localSafeId rather than the fixed string, passed as topic-tree-id.
		macroContext.velocityContextAdd("topic-tree-id", localSafeId("topic-tree"));
		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	/**
	 * Declared inline to match the INLINE output type below.
	 */
	public boolean isInline() {
		return true;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
