/*
 * Holds the display data for one lesson step as nineteen strings that the constructor sets and
 * public getters return. The field names match the per-step getters in LessonProperties one for
 * one. There are no setters, so after construction the values change only through the protected
 * fields, from a subclass or from this package.
 */
package com.bravelix.themepress.lesson.model;

public class Lesson {

    protected String lessonName;
    protected String selector;
    protected String selectorNotFoundMessage;
    protected String title;
    protected String body;
    /**
     * Width and the offsets are kept as text, with no parsing or range check here. A null passed
     * to the constructor is stored and later returned as is.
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
     * All nineteen parameters are String, so two arguments passed in the wrong order still compile
     * and are only wrong at run time. Callers must follow the exact order of this list.
     */
    public Lesson(String lessonName, String selector, String selectorNotFoundMessage,
            String title, String body, String width, String offsetX, String offsetY,
            String arrowOffsetX, String error, String warning, String success, String hint,
            String header, String editBlocks, String designerMode, String designerAccordion,
            String designerFieldset, String clickElement) {
        // This explicit call only invokes the Object constructor, which the compiler would add
        // anyway.
        super();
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

    /**
     * Each getter returns the stored reference directly. The returned values are immutable
     * strings, so a caller cannot alter the lesson through them.
     */
    public String getArrowOffsetX() {
        return arrowOffsetX;
    }

    public String getBody() {
        return body;
    }

    public String getClickElement() {
        return clickElement;
    }

    public String getDesignerAccordion() {
        return designerAccordion;
    }

    public String getDesignerFieldset() {
        return designerFieldset;
    }

    public String getDesignerMode() {
        return designerMode;
    }

    public String getEditBlocks() {
        return editBlocks;
    }

    public String getError() {
        return error;
    }

    public String getHeader() {
        return header;
    }

    public String getHint() {
        return hint;
    }

    public String getLessonName() {
        return lessonName;
    }

    public String getOffsetX() {
        return offsetX;
    }

    public String getOffsetY() {
        return offsetY;
    }

    public String getSelector() {
        return selector;
    }

    public String getSelectorNotFoundMessage() {
        return selectorNotFoundMessage;
    }

    public String getSuccess() {
        return success;
    }

    public String getTitle() {
        return title;
    }

    public String getWarning() {
        return warning;
    }

    public String getWidth() {
        return width;
    }

}
