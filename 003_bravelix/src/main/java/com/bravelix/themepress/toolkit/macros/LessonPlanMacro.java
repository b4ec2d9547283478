/*
 * Renders a lesson plan listing inline. Each key in the lesson-keys parameter becomes a
 * LessonPlan, and the list goes to the lesson-plan template together with the optional previous
 * and next pages.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.themepress.lesson.model.LessonPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LessonPlanMacro extends BravelixNoBodyMacro {

	static public final String TEMPLATE_NAME = "theme-press/templates/macros/lesson-plan.vm";

	static public final String LESSON_KEY_PARAM = "lesson-keys";
	static public final String AUTO_START_PARAM = "auto-start";
	static public final String NEXT_PAGE_PARAM = "next-page";
	static public final String PREVIOUS_PAGE_PARAM = "previous-page";

	public String execute(Map params, String body, ConversionContext context)
			throws MacroExecutionException {
		super.execute(params, body, context);
		BravelixMacroContext macroContext = new BravelixMacroContext(params, body, context);

		// Plans follow the order listValue returns, and repeated keys are not merged, so a key
		// listed twice yields two plans.
		List<String> lessonNames = macroContext.listValue(LESSON_KEY_PARAM);
		List<LessonPlan> lessonPlans = new ArrayList<LessonPlan>();

		for(String name : lessonNames) {
			LessonPlan plan = new LessonPlan(name);
			if(plan != null) {
				lessonPlans.add(plan);
			}
		}

		macroContext.velocityContextAdd("lessonPlans", lessonPlans);
		// The null argument is the default, so previousPage or nextPage may be null in the
		// template when the parameter is missing or does not resolve.
		macroContext.velocityContextAdd("previousPage", macroContext.pageFromValue(PREVIOUS_PAGE_PARAM, null));
		macroContext.velocityContextAdd("nextPage", macroContext.pageFromValue(NEXT_PAGE_PARAM, null));

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
