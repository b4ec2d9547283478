/*
 * Builds text-property keys for a named lesson plan and resolves them through Confluence.getText,
 * returning null for anything undefined. KEY_ROOT plus the plan name keys the comma-separated
 * lesson list; that key plus ".title" gives the plan title, and that key plus "." plus a lesson
 * name plus a suffix gives each lesson attribute. LessonPlan.initLessons calls getLessonPlanTitle,
 * then getLessonNames, then one getter per Lesson field for every name.
 */
package com.bravelix.themepress.lesson.model;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixString;

import java.util.List;

public class LessonProperties
{
	/**
	 * Ends with a dot, so plan "intro" gives the root key "com.bravelix.themepress.lesson.intro".
	 */
	public static final String KEY_ROOT = "com.bravelix.themepress.lesson.";

	/**
	 * Suffixes are appended after the lesson name; TITLE_SUFFIX is also appended directly to the
	 * plan key to give the plan title.
	 */
	public static final String SELECTOR_SUFFIX = ".selector";
	public static final String SELECTOR_NOT_FOUND_MESSAGE_SUFFIX = ".selector.not.found.message";
	public static final String TITLE_SUFFIX = ".title";
	public static final String BODY_SUFFIX = ".body";
	public static final String WIDTH_SUFFIX = ".width";
	public static final String OFFSET_X_SUFFIX = ".offsetX";
	public static final String OFFSET_Y_SUFFIX = ".offsetY";
	public static final String ARROW_OFFSET_X_SUFFIX = ".arrowOffsetX";
	public static final String ERROR_SUFFIX = ".error";
	public static final String WARNING_SUFFIX = ".warning";
	public static final String SUCCESS_SUFFIX = ".success";
	public static final String HINT_SUFFIX = ".hint";
	public static final String HEADER_SUFFIX = ".header";
	public static final String EDIT_BLOCKS_SUFFIX = ".edit.blocks";
	public static final String DESIGNER_MODE_SUFFIX = ".designer.mode";
	public static final String DESIGNER_ACCORDION_SUFFIX = ".designer.accordion";
	public static final String DESIGNER_FIELDSET_SUFFIX = ".designer.fieldset";
	public static final String CLICK_ELEMENT_SUFFIX = ".click";

	protected String lessonPlanName;

	public LessonProperties(String lessonPlanName)
	{
		setLessonPlanName(lessonPlanName);
	}

	public String getArrowOffsetX(String lessonName)
	{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName)
				+ ARROW_OFFSET_X_SUFFIX);
	}

	public String getBody(String lessonName)
	{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName)
				+ BODY_SUFFIX);
	}

	/**
	 * Reads the value as a boolean through BravelixBoolean; an undefined key passes null to it.
	 */
	public boolean getBooleanValue(String key)
	{
		return BravelixBoolean.booleanValue(getValueIfSpecified(key));
	}

	/**
	 * Example: plan "intro" and lesson "step1" give "com.bravelix.themepress.lesson.intro.step1",
	 * and getWidth then appends ".width".
	 */
	public String getKeyAndStepWithRoot(String lessonName)
	{
		return getKeyWithRoot() + "." + lessonName;
	}

	public String getKeyWithRoot()
	{
		return KEY_ROOT + getLessonPlanName();
	}

	/**
	 * No separator is inserted, so the argument must start with a dot, as TITLE_SUFFIX does:
	 * ".title" gives "com.bravelix.themepress.lesson.intro.title".
	 */
	public String getKeyAndLessonPlanDataWithRoot(String lessonPlanData)
	{
		return getKeyWithRoot() + lessonPlanData;
	}

	/**
	 * The plan key itself holds the lesson names, and the order of this list becomes the step
	 * order in LessonPlan.
	 */
	public List<String> getLessonNames()
	{
		return BravelixString.splitCommaSeparated(getStepsListValue());
	}

	public String getLessonPlanName()
	{
		return this.lessonPlanName;
	}

	public String getLessonPlanTitle()
	{
		return getValueIfSpecified(getKeyAndLessonPlanDataWithRoot(TITLE_SUFFIX));
	}

	public String getOffsetX(String lessonName)
	{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName)
				+ OFFSET_X_SUFFIX);
	}

	public String getOffsetY(String lessonName)
	{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName)
				+ OFFSET_Y_SUFFIX);
	}

	public String getEditBlocks(String lessonName)
	{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName)
				+ EDIT_BLOCKS_SUFFIX);
	}

	public String getError(String lessonName)
	{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName)
				+ ERROR_SUFFIX);
	}

	public String getWarning(String lessonName)
	{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName)
				+ WARNING_SUFFIX);
	}

	public String getSuccess(String lessonName)
	{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName)
				+ SUCCESS_SUFFIX);
	}

	public String getClickElement(String lessonName)
	{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName)
				+ CLICK_ELEMENT_SUFFIX);
	}

	public String getDesignerMode(String lessonName)
	{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName)
				+ DESIGNER_MODE_SUFFIX);
	}

	public String getDesignerAccordion(String lessonName)
	{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName)
				+ DESIGNER_ACCORDION_SUFFIX);
	}

	public String getDesignerFieldset(String lessonName)
	{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName)
				+ DESIGNER_FIELDSET_SUFFIX);
	}

	public String getHeader(String lessonName)
	{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName)
				+ HEADER_SUFFIX);
	}

	public String getHint(String lessonName)
	{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName)
				+ HINT_SUFFIX);
	}

	public String getSelector(String lessonName)
	{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName)
				+ SELECTOR_SUFFIX);
	}

	public String getSelectorNotFoundMessage(String lessonName)
	{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName)
				+ SELECTOR_NOT_FOUND_MESSAGE_SUFFIX);
	}

	protected String getStepsListValue()
	{
		return getValueIfSpecified(getKeyWithRoot());
	}

	public String getTitle(String lessonName)
	{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName)
				+ TITLE_SUFFIX);
	}

	public String getValueIfSpecified(String key)
	{
		return getValueIfSpecified(key, null);
	}

	public String getValueIfSpecified(String key, List args)
	{
		// A key that is not set returns null before any text lookup.
		if (!BravelixString.isSet(key))
		{
			return null;
		}
		// A result that is unset or equal to the key itself is taken as undefined and gives null;
		// otherwise the text is fetched again with args passed along.
		String value = Confluence.getText(key);
		return (BravelixString.isSet(value) && !key.equals(value) ? Confluence
				.getText(key, args) : null);
	}

	public String getWidth(String lessonName)
	{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName)
				+ WIDTH_SUFFIX);
	}

	/**
	 * Changing the plan name changes every key built afterwards, because no looked-up values are
	 * cached here.
	 */
	protected void setLessonPlanName(String lessonPlanName)
	{
		this.lessonPlanName = lessonPlanName;
	}
}
