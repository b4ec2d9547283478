/*
 * Turns a lesson plan name and a step name into i18n keys, then reads their text through
 * Confluence.getText. A key that resolves to nothing comes back as null rather than as the raw
 * key. The only state is the plan name, so every getter rebuilds its key and queries Confluence
 * again on each call, with no caching. The step names come from the bare plan key, and each step's
 * fields come from that step's key plus one of the suffix constants.
 */
package com.bravelix.themepress.lesson.model;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixString;

import java.util.List;

/**
 * Builds i18n keys for a lesson plan and reads their text through Confluence. For plan "intro" and
 * step "s1", the title key is "com.bravelix.themepress.lesson.intro.s1.title".
 */
public class LessonProperties {

    /**
     * The root ends with a dot, so the plan name is appended without a separator. Every suffix
     * starts with its own dot.
     */
    public static final String KEY_ROOT = "com.bravelix.themepress.lesson.";
    public static final String SELECTOR_SUFFIX = ".selector";
    /**
     * This suffix begins with the text of SELECTOR_SUFFIX. Lookups match whole keys, so the two
     * never clash.
     */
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

    /**
     * String concatenation turns a null plan name into the text "null". For example, every key
     * would then start with "com.bravelix.themepress.lesson.null".
     */
    protected String lessonPlanName;

    public LessonProperties(String lessonPlanName) {
        setLessonPlanName(lessonPlanName);
    }

    /**
     * Each per-step getter follows this pattern. For plan "intro" and step "s1", it looks up
     * "com.bravelix.themepress.lesson.intro.s1.arrowOffsetX" and returns null when that key has no
     * text.
     */
    public String getArrowOffsetX(String step) {
        return getValueIfSpecified(getKeyAndStepWithRoot(step) + ARROW_OFFSET_X_SUFFIX);
    }

    public String getBody(String step) {
        return getValueIfSpecified(getKeyAndStepWithRoot(step) + BODY_SUFFIX);
    }

    /**
     * The argument is used as a complete key, with no root, plan or step added.
     */
    public boolean getBooleanValue(String propertyNameWithNamespace) {
        return BravelixBoolean.booleanValue(getValueIfSpecified(propertyNameWithNamespace));
    }

    /**
     * A null step likewise becomes the segment ".null" in the key.
     */
    public String getKeyAndStepWithRoot(String step) {
        return getKeyWithRoot() + "." + step;
    }

    public String getKeyWithRoot() {
        return KEY_ROOT + getLessonPlanName();
    }

    /**
     * With TITLE_SUFFIX, this gives "com.bravelix.themepress.lesson.intro.title" for plan "intro".
     * That key has the same shape as a step key for a step named "title".
     */
    public String getKeyAndLessonPlanDataWithRoot(String key) {
        return getKeyWithRoot() + key;
    }

    /**
     * The list of steps is the value of the bare plan key itself, such as
     * "com.bravelix.themepress.lesson.intro", as comma-separated names.
     */
    public List<String> getLessonNames() {
        // The names keep the order in which they appear in the bare plan key's value.
        return BravelixString.splitCommaSeparated(getStepsListValue());
    }

    public String getLessonPlanName() {
        return lessonPlanName;
    }

    public String getLessonPlanTitle() {
        return getValueIfSpecified(getKeyAndLessonPlanDataWithRoot(TITLE_SUFFIX));
    }

    public String getOffsetX(String step) {
        return getValueIfSpecified(getKeyAndStepWithRoot(step) + OFFSET_X_SUFFIX);
    }

    public String getOffsetY(String step) {
        return getValueIfSpecified(getKeyAndStepWithRoot(step) + OFFSET_Y_SUFFIX);
    }

    public String getEditBlocks(String step) {
        return getValueIfSpecified(getKeyAndStepWithRoot(step) + EDIT_BLOCKS_SUFFIX);
    }

    public String getError(String step) {
        return getValueIfSpecified(getKeyAndStepWithRoot(step) + ERROR_SUFFIX);
    }

    public String getWarning(String step) {
        return getValueIfSpecified(getKeyAndStepWithRoot(step) + WARNING_SUFFIX);
    }

    public String getSuccess(String step) {
        return getValueIfSpecified(getKeyAndStepWithRoot(step) + SUCCESS_SUFFIX);
    }

    public String getClickElement(String step) {
        return getValueIfSpecified(getKeyAndStepWithRoot(step) + CLICK_ELEMENT_SUFFIX);
    }

    public String getDesignerMode(String step) {
        return getValueIfSpecified(getKeyAndStepWithRoot(step) + DESIGNER_MODE_SUFFIX);
    }

    public String getDesignerAccordion(String step) {
        return getValueIfSpecified(getKeyAndStepWithRoot(step) + DESIGNER_ACCORDION_SUFFIX);
    }

    public String getDesignerFieldset(String step) {
        return getValueIfSpecified(getKeyAndStepWithRoot(step) + DESIGNER_FIELDSET_SUFFIX);
    }

    public String getHeader(String step) {
        return getValueIfSpecified(getKeyAndStepWithRoot(step) + HEADER_SUFFIX);
    }

    public String getHint(String step) {
        return getValueIfSpecified(getKeyAndStepWithRoot(step) + HINT_SUFFIX);
    }

    public String getSelector(String step) {
        return getValueIfSpecified(getKeyAndStepWithRoot(step) + SELECTOR_SUFFIX);
    }

    public String getSelectorNotFoundMessage(String step) {
        return getValueIfSpecified(getKeyAndStepWithRoot(step)
                + SELECTOR_NOT_FOUND_MESSAGE_SUFFIX);
    }

    /**
     * This method is protected, so a subclass can override it to supply the step list from another
     * source.
     */
    protected String getStepsListValue() {
        return getValueIfSpecified(getKeyWithRoot());
    }

    public String getTitle(String step) {
        return getValueIfSpecified(getKeyAndStepWithRoot(step) + TITLE_SUFFIX);
    }

    /**
     * This overload passes null arguments, so the found text is returned without any values
     * substituted.
     */
    public String getValueIfSpecified(String propertyName) {
        return getValueIfSpecified(propertyName, null);
    }

    /**
     * An empty or unset key returns null without calling Confluence. Otherwise the key is looked
     * up twice: once with no arguments to test whether it exists, then again with the arguments to
     * get the final text. For example, a missing "com.bravelix.themepress.lesson.intro.s1.hint"
     * comes back equal to itself, so the method returns null.
     */
    public String getValueIfSpecified(String propertyName, List args) {
        if (!BravelixString.isSet(propertyName)) {
            return null;
        }
        // An unknown i18n key comes back as the key itself
        String value = Confluence.getText(propertyName);
        if (BravelixString.isSet(value) && !propertyName.equals(value)) {
            // The existence test is done on the plain text, so substituting the arguments cannot
            // affect whether a key counts as present.
            return Confluence.getText(propertyName, args);
        }
        return null;
    }

    public String getWidth(String step) {
        return getValueIfSpecified(getKeyAndStepWithRoot(step) + WIDTH_SUFFIX);
    }

    /**
     * The constructor calls this method, so an override in a subclass runs during construction.
     */
    protected void setLessonPlanName(String lessonPlanName) {
        this.lessonPlanName = lessonPlanName;
    }
}
