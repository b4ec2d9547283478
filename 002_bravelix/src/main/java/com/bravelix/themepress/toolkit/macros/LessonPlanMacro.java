/*
 * Renders lesson plans inline: each key in lesson-keys becomes a LessonPlan, and the list goes to
 * the template together with optional previous and next pages.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.themepress.lesson.model.LessonPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LessonPlanMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/lesson-plan.vm";
	public static final String LESSON_KEY_PARAM = "lesson-keys";
	public static final String AUTO_START_PARAM = "auto-start";
	public static final String NEXT_PAGE_PARAM = "next-page";
	public static final String PREVIOUS_PAGE_PARAM = "previous-page";

	@Override
	public synchronized String execute(@SuppressWarnings("rawtypes") Map parameters,
			String bodyText, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, bodyText, conversionContext);
		// lessonPlans keeps the order of lesson-keys, and duplicate keys give duplicate plans; for
		// example, keys a, b, a yield three plans in that order.
		List<String> lessonNames = listValue(LESSON_KEY_PARAM);
		List<LessonPlan> lessonPlans = new ArrayList<LessonPlan>();
		for (String lessonName : lessonNames) {
			LessonPlan lessonPlan = new LessonPlan(lessonName);
			if (lessonPlan != null) {
				lessonPlans.add(lessonPlan);
			}
		}
		velocityContextAdd("lessonPlans", lessonPlans);
		// null is given as the default for both neighbour pages, so an absent parameter leaves the
		// context value null instead of failing the macro.
		velocityContextAdd("previousPage",
				pageFromValue(PREVIOUS_PAGE_PARAM, null));
		velocityContextAdd("nextPage",
				pageFromValue(NEXT_PAGE_PARAM, null));
		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
