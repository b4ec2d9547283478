/*
 * Holds an ordered list of lessons loaded from LessonProperties for a key, a cursor on the current
 * lesson and a finished flag. Setting the name rebuilds the lessons and title, and the constructor
 * does this. advance moves the cursor forward or finishes the plan, which clears the cursor.
 * reverse moves it back when possible. Positions come from indexOf on the list, so lessons are
 * matched with equals.
 */
package com.bravelix.themepress.lesson.model;

import com.bravelix.core.util.BravelixList;

import java.util.ArrayList;
import java.util.List;

public class LessonPlan {

  protected String name;
  protected String title;
  protected Lesson currentLesson;
  protected List<Lesson> lessons;
  protected boolean finished;

  public LessonPlan(String lessonKey) {
    setName(lessonKey);
  }

  public void advance() {
    if (hasNext()) {
      setCurrentLesson(peekAhead());
    }
    else {
      finish();
    }
  }

  /**
   * Linear search by name; with no match it returns null, and setCurrentLesson(String) then clears
   * the cursor.
   */
  public Lesson findLesson(String lessonName) {
    for (Lesson lesson : getLessons()) {
      if (lesson.getLessonName().equals(lessonName)) {
        return lesson;
      }
    }
    return null;
  }

  public void finish() {
    setFinished(true);
    setCurrentLesson((Lesson) null);
  }

  public Lesson getCurrentLesson() {
    return currentLesson;
  }

  public void setCurrentLesson(String aName) {
    setCurrentLesson(findLesson(aName));
  }

  public int getLength() {
    return getLessons().size();
  }

  public List<Lesson> getLessons() {
    return lessons;
  }

  public String getName() {
    return name;
  }

  protected void setName(String aName) {
    name = aName;
    initLessons();
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String aTitle) {
    title = aTitle;
  }

  public boolean hasLessons() {
    return !getLessons().isEmpty();
  }

  public boolean hasNext() {
    // Example: with 3 lessons and the cursor at index 1, the next index is 2 and 3 > 2, and the
    // cursor is not on the last lesson, so this is true. A finished plan never has a next lesson.
    return !isFinished() && (getLength() > indexOfNextStep()) && !onLast();
  }

  public boolean hasPrevious() {
    return !onFirst();
  }

  public int indexOfNextStep() {
    // Gives 0 when no lesson is current or the current one is not in the list, because indexOf
    // returns -1.
    return getLessons().indexOf(getCurrentLesson()) + 1;
  }

  public int indexOfPreviousStep() {
    // Clamped at 0, so peekBack from the first lesson returns that same lesson.
    return Math.max(0, getLessons().indexOf(getCurrentLesson()) - 1);
  }

  /**
   * Replaces the list on every call, so lessons added earlier are dropped.
   */
  public void initLessons() {
    lessons = new ArrayList<Lesson>();

    LessonProperties props = new LessonProperties(getName());
    setTitle(props.getLessonPlanTitle());

    for (String name : props.getLessonNames()) {
      Lesson lesson =
          new Lesson(name, props.getSelector(name), props.getSelectorNotFoundMessage(name),
              props.getTitle(name), props.getBody(name), props.getWidth(name),
              props.getOffsetX(name), props.getOffsetY(name), props.getArrowOffsetX(name),
              props.getError(name), props.getWarning(name), props.getSuccess(name),
              props.getHint(name), props.getHeader(name), props.getEditBlocks(name),
              props.getDesignerMode(name), props.getDesignerAccordion(name),
              props.getDesignerFieldset(name), props.getClickElement(name));
      lessons.add(lesson);
    }
  }

  public boolean isFinished() {
    return finished;
  }

  protected void setFinished(boolean f) {
    finished = f;
  }

  public boolean onFirst() {
    return new BravelixList<Lesson>(getLessons()).isFirst(getCurrentLesson());
  }

  public boolean onLast() {
    return new BravelixList<Lesson>(getLessons()).isLast(getCurrentLesson());
  }

  public Lesson peekAhead() {
    // Callers check hasNext first; without that check the index can pass the end of the list.
    return (Lesson) getLessons().get(indexOfNextStep());
  }

  public Lesson peekBack() {
    return (Lesson) getLessons().get(indexOfPreviousStep());
  }

  public void reverse() {
    // On the first lesson reverse does nothing.
    if (hasPrevious()) {
      setCurrentLesson(peekBack());
    }
  }

  public void setCurrentLesson(Lesson aStep) {
    currentLesson = aStep;
  }
}
