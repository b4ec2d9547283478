/*
 * Value holder for one step of a guided lesson; every field is a string read from text properties,
 * set once in the constructor and exposed only through getters, with no setters. Sizes and offsets
 * stay as strings, so any parsing is left to whoever reads them, and properties that are not
 * defined arrive as null.
 */
package com.bravelix.themepress.lesson.model;

public class Lesson
{
	/**
	 * lessonName is the value LessonPlan.findLesson compares against.
	 */
	protected String lessonName;
	protected String selector;
	protected String selectorNotFoundMessage;
	protected String title;
	protected String body;
	/**
	 * width, offsetX, offsetY and arrowOffsetX are kept as text exactly as read, including null
	 * when the property is unset.
	 */
	protected String width;
	protected String offsetX;
	protected String offsetY;
	protected String arrowOffsetX;
	protected String error;
	protected String warning;
	protected String success;
	protected String hint;
	protected String header;
	protected String editBlocks;
	protected String designerMode;
	protected String designerAccordion;
	protected String designerFieldset;
	protected String clickElement;

	/**
	 * Arguments follow field order; LessonPlan.initLessons fills each one from the
	 * LessonProperties getter of the same name, so adding a field means extending both places.
	 */
	public Lesson(String lessonName, String selector,
			String selectorNotFoundMessage, String title, String body,
			String width, String offsetX, String offsetY, String arrowOffsetX,
			String error, String warning, String success, String hint,
			String header, String editBlocks, String designerMode,
			String designerAccordion, String designerFieldset,
			String clickElement)
	{
		this.lessonName = lessonName;
		this.selector = selector;
		this.selectorNotFoundMessage = selectorNotFoundMessage;
		this.title = title;
		this.body = body;
		this.width = width;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.arrowOffsetX = arrowOffsetX;
		this.error = error;
		this.warning = warning;
		this.success = success;
		this.hint = hint;
		this.header = header;
		this.editBlocks = editBlocks;
		this.designerMode = designerMode;
		this.designerAccordion = designerAccordion;
		this.designerFieldset = designerFieldset;
		this.clickElement = clickElement;
	}

	public String getArrowOffsetX()
	{
		return arrowOffsetX;
	}

	public String getBody()
	{
		return body;
	}

	public String getClickElement()
	{
		return clickElement;
	}

	public String getDesignerAccordion()
	{
		return designerAccordion;
	}

	public String getDesignerFieldset()
	{
		return designerFieldset;
	}

	public String getDesignerMode()
	{
		return designerMode;
	}

	public String getEditBlocks()
	{
		return editBlocks;
	}

	public String getError()
	{
		return error;
	}

	public String getHeader()
	{
		return header;
	}

	public String getHint()
	{
		return hint;
	}

	public String getLessonName()
	{
		return lessonName;
	}

	public String getOffsetX()
	{
		return offsetX;
	}

	public String getOffsetY()
	{
		return offsetY;
	}

	public String getSelector()
	{
		return selector;
	}

	public String getSelectorNotFoundMessage()
	{
		return selectorNotFoundMessage;
	}

	public String getSuccess()
	{
		return success;
	}

	public String getTitle()
	{
		return title;
	}

	public String getWarning()
	{
		return warning;
	}

	public String getWidth()
	{
		return width;
	}
}
