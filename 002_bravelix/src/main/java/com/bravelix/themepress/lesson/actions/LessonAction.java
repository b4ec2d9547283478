/*
 * Steps a user through a lesson plan. The request sets the plan key, an optional lessonName and
 * the advance flag. The plan is built lazily from the key and placed at the named lesson, and next
 * then moves it one step forward or back.
 */
package com.bravelix.themepress.lesson.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.lesson.model.LessonPlan;

public class LessonAction extends ConfluenceActionSupport {

  protected String key;
  protected String lessonName;
  protected LessonPlan lessonPlan;
  protected boolean advance;

  public String getKey() {
    return key;
  }

  public String getLessonName() {
    return lessonName;
  }

  public LessonPlan getLessonPlan() {
    if (lessonPlan == null) {
      lessonPlan = new LessonPlan(getKey());
      if (BravelixString.isSet(getLessonName())) {
        lessonPlan.setCurrentLesson(getLessonName());
      }
    }
    return lessonPlan;
  }

  public boolean isAdvance() {
    return advance;
  }

  public String next() {
    // With no current lesson, because no name was given or it matched nothing, the plan always
    // moves forward; advance then selects the first lesson, since index -1 plus 1 is 0.
    if (isAdvance() || getLessonPlan().getCurrentLesson() == null) {
      getLessonPlan().advance();
    }
    else {
      getLessonPlan().reverse();
    }
    return SUCCESS;
  }

  public void setAdvance(boolean advance) {
    this.advance = advance;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public void setLessonName(String lessonName) {
    this.lessonName = lessonName;
  }
}
