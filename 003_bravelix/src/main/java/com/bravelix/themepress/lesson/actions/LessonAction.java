/*
 * Steps an anonymous visitor through a LessonPlan: a GET to next moves the plan forward or back by
 * one lesson. The plan is built on first use from the key and, if one is given, from a starting
 * lesson name, and it is then reused. The setters must therefore run before the first call to
 * getLessonPlan.
 */
package com.bravelix.themepress.lesson.actions;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.themepress.actions.BravelixActionSupport;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.lesson.model.LessonPlan;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

@AnonymousSiteAccess
public class LessonAction extends BravelixActionSupport
{
	protected String key;
	protected String lessonName;
	protected LessonPlan lessonPlan;
	protected boolean advance;

	public LessonAction()
	{
		// Nothing to do
	}

	public String getKey()
	{
		return key;
	}

	public String getLessonName()
	{
		return lessonName;
	}

	/**
	 * Builds the plan once; a blank lesson name leaves the plan at whatever lesson the LessonPlan
	 * constructor chooses.
	 */
	public LessonPlan getLessonPlan()
	{
		if (lessonPlan == null)
		{
			lessonPlan = new LessonPlan(getKey());
			if (BravelixString.isSet(getLessonName()))
			{
				lessonPlan.setCurrentLesson(getLessonName());
			}
		}
		return lessonPlan;
	}

	public boolean isAdvance()
	{
		return advance;
	}

	@PermittedMethods({ HttpMethod.GET })
	@AnonymousSiteAccess
	public String next()
	{
		// With no current lesson the plan moves forward even when advance is false, so a first
		// request without a lesson name never tries to step back.
		if (isAdvance() || getLessonPlan().getCurrentLesson() == null)
		{
			getLessonPlan().advance();
		}
		else
		{
			getLessonPlan().reverse();
		}
		return SUCCESS;
	}

	@StrutsParameter
	public void setAdvance(boolean advance)
	{
		this.advance = advance;
	}

	@StrutsParameter
	public void setKey(String key)
	{
		this.key = key;
	}

	@StrutsParameter
	public void setLessonName(String lessonName)
	{
		this.lessonName = lessonName;
	}
}
