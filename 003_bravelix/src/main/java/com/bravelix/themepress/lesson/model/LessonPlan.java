/*
 * Ordered sequence of Lesson steps loaded from text properties for a named plan, with a cursor
 * (currentLesson) that advance and reverse move and a finished flag. Setting the name reloads the
 * title and lessons through LessonProperties, so the constructor leaves the list built but no
 * current lesson. Positions come from indexOf on the current lesson, so a null cursor counts as
 * index -1 and indexOfNextStep is then 0.
 */
package com.bravelix.themepress.lesson.model;

import com.bravelix.core.util.BravelixList;

import java.util.ArrayList;
import java.util.List;

public class LessonPlan
{
	protected String name;
	protected String title;
	protected Lesson currentLesson;
	protected List<Lesson> lessons;
	protected boolean finished;

	public LessonPlan(String name)
	{
		setName(name);
	}

	public void advance()
	{
		if (hasNext())
		{
			setCurrentLesson(peekAhead());
		}
		else
		{
			finish();
		}
	}

	public Lesson findLesson(String lessonName)
	{
		for (Lesson lesson : getLessons())
		{
			if (lesson.getLessonName().equals(lessonName))
			{
				return lesson;
			}
		}
		return null;
	}

	public void finish()
	{
		setFinished(true);
		// The cast selects the Lesson overload; a bare null would be ambiguous between the String
		// and Lesson setters.
		setCurrentLesson((Lesson) null);
	}

	public Lesson getCurrentLesson()
	{
		return currentLesson;
	}

	public void setCurrentLesson(String lessonName)
	{
		// An unknown name makes findLesson return null, which clears the cursor.
		setCurrentLesson(findLesson(lessonName));
	}

	public int getLength()
	{
		return getLessons().size();
	}

	public List<Lesson> getLessons()
	{
		return lessons;
	}

	public String getName()
	{
		return name;
	}

	protected void setName(String name)
	{
		this.name = name;
		// Every rename rebuilds the title and lessons from the properties of the new name.
		initLessons();
	}

	public String getTitle()
	{
		return this.title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public boolean hasLessons()
	{
		return !getLessons().isEmpty();
	}

	public boolean hasNext()
	{
		// The length check keeps peekAhead from reading past the end; once finished the cursor is
		// null and the flag blocks any further step, so advance just calls finish again.
		return !isFinished() && getLength() > indexOfNextStep() && !onLast();
	}

	public boolean hasPrevious()
	{
		return !onFirst();
	}

	public int indexOfNextStep()
	{
		return getLessons().indexOf(getCurrentLesson()) + 1;
	}

	public int indexOfPreviousStep()
	{
		// Clamped at 0: from the first lesson (index 0) or with no cursor (-1), the previous step
		// resolves to index 0.
		return Math.max(0, getLessons().indexOf(getCurrentLesson()) - 1);
	}

	public void initLessons()
	{
		this.lessons = new ArrayList<Lesson>();

		LessonProperties properties = new LessonProperties(getName());
		this.setTitle(properties.getLessonPlanTitle());
		for (String lessonName : properties.getLessonNames())
		{
			Lesson lesson = new Lesson(lessonName,
					properties.getSelector(lessonName),
					properties.getSelectorNotFoundMessage(lessonName),
					properties.getTitle(lessonName),
					properties.getBody(lessonName),
					properties.getWidth(lessonName),
					properties.getOffsetX(lessonName),
					properties.getOffsetY(lessonName),
					properties.getArrowOffsetX(lessonName),
					properties.getError(lessonName),
					properties.getWarning(lessonName),
					properties.getSuccess(lessonName),
					properties.getHint(lessonName),
					properties.getHeader(lessonName),
					properties.getEditBlocks(lessonName),
					properties.getDesignerMode(lessonName),
					properties.getDesignerAccordion(lessonName),
					properties.getDesignerFieldset(lessonName),
					properties.getClickElement(lessonName));
			lessons.add(lesson);
		}
	}

	public boolean isFinished()
	{
		return finished;
	}

	protected void setFinished(boolean finished)
	{
		this.finished = finished;
	}

	public boolean onFirst()
	{
		return new BravelixList<Lesson>(getLessons()).isFirst(getCurrentLesson());
	}

	public boolean onLast()
	{
		return new BravelixList<Lesson>(getLessons()).isLast(getCurrentLesson());
	}

	public Lesson peekAhead()
	{
		return getLessons().get(indexOfNextStep());
	}

	public Lesson peekBack()
	{
		return getLessons().get(indexOfPreviousStep());
	}

	public void reverse()
	{
		if (hasPrevious())
		{
			setCurrentLesson(peekBack());
		}
	}

	public void setCurrentLesson(Lesson currentLesson)
	{
		this.currentLesson = currentLesson;
	}
}
