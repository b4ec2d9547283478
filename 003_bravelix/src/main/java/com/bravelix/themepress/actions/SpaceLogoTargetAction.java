/*
 * Lets a space pick another space as its logo target and stores that space's logo placement and
 * size settings. Request parameters arrive through the @StrutsParameter setters. Each handler
 * first calls calculateAndValidateResponseJSON, which builds a JSON result echoing the target key
 * and selector and decides whether the request succeeded. Only on success does the handler write
 * one trimmed value to BravelixThemeSettings for getSpace(). execute is limited to POST, and each
 * save method handles a single setting.
 */
package com.bravelix.themepress.actions;

import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.BravelixThemeSettings;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class SpaceLogoTargetAction extends ThemePressActionSupport {

	/**
	 * Property names under which the JSON result echoes the requested target space key and the
	 * selector.
	 */
	protected static final String SPACE_KEY_KEY = "spaceKey";
	protected static final String SELECTOR_KEY = "selector";

	protected String logoTargetSpaceKey;
	protected String selector;
	/**
	 * Raw request values for logo placement and size. They are trimmed to null only when the
	 * matching save method stores them, so a blank value is passed on as null.
	 */
	protected String bravelixSpaceLogoHorizontalPosition;
	protected String bravelixSpaceLogoVerticalPosition;
	protected String bravelixSpaceLogoHorizontalMargin;
	protected String bravelixSpaceLogoVerticalMargin;
	protected String bravelixSpaceLogoHeight;
	protected String bravelixSpaceLogoWidth;

	/**
	 * Returns true only when the JSON result was marked successful. With validate true, the target
	 * space key must be set and name an existing space. The current space key must always do the
	 * same. Both failures use one message. The JSON is set as the result even on failure, so the
	 * client sees the echoed keys either way. Example: with validate false and a current key that
	 * names an existing space, the call succeeds whatever the target key is.
	 */
	protected boolean calculateAndValidateResponseJSON(boolean validate) {
		JSONObject json = new JSONObject();
		json.put(SPACE_KEY_KEY, getLogoTargetSpaceKey());
		json.put(SELECTOR_KEY, getSelector());
		if (validate && (!BravelixString.isSet(getLogoTargetSpaceKey())
				|| Confluence.getSpace(getLogoTargetSpaceKey()) == null)) {
			setJSONError("Invalid space key", json);
		} else if (!BravelixString.isSet(getSpaceKey()) || Confluence.getSpace(getSpaceKey()) == null) {
			setJSONError("Invalid space key", json);
		} else {
			// Stored as the string "true", which getBoolean below reads as true.
			json.put("success", "true");
		}
		setJSONResult(json);
		return json.getBoolean("success");
	}

	@PermittedMethods({ HttpMethod.POST })
	@Override
	public String execute() throws Exception {
		// A blank target key skips validation entirely, so trimToNull below hands null to
		// setLogoTargetSpace. A key that is set must pass the full check, including the existence
		// of the target space.
		if (BravelixString.isSet(getLogoTargetSpaceKey()) && !calculateAndValidateResponseJSON(true)) {
			return ERROR;
		}
		BravelixThemeSettings.setLogoTargetSpace(getSpace(), BravelixString.trimToNull(getLogoTargetSpaceKey()));
		return SUCCESS;
	}

	public String getBravelixSpaceLogoHeight() {
		return bravelixSpaceLogoHeight;
	}

	public String getBravelixSpaceLogoHorizontalMargin() {
		return bravelixSpaceLogoHorizontalMargin;
	}

	public String getBravelixSpaceLogoHorizontalPosition() {
		return bravelixSpaceLogoHorizontalPosition;
	}

	public String getBravelixSpaceLogoVerticalMargin() {
		return bravelixSpaceLogoVerticalMargin;
	}

	public String getBravelixSpaceLogoVerticalPosition() {
		return bravelixSpaceLogoVerticalPosition;
	}

	public String getBravelixSpaceLogoWidth() {
		return bravelixSpaceLogoWidth;
	}

	public String getLogoTargetSpaceKey() {
		return logoTargetSpaceKey;
	}

	public String getSelector() {
		// Escaped on every read, so the JSON result echoes the web-safe form rather than the raw
		// parameter.
		return Confluence.webSafe(selector);
	}

	public String saveHeight() {
		// Passing false checks only the current space key. The height itself is not validated, and
		// a blank height is stored as null; the other save methods follow the same pattern.
		if (!calculateAndValidateResponseJSON(false)) {
			return ERROR;
		}
		BravelixThemeSettings.setSpaceLogoHeight(getSpace(), BravelixString.trimToNull(getBravelixSpaceLogoHeight()));
		return SUCCESS;
	}

	public String saveHorizontalMargin() {
		if (!calculateAndValidateResponseJSON(false)) {
			return ERROR;
		}
		BravelixThemeSettings.setSpaceLogoHorizontalMargin(getSpace(),
				BravelixString.trimToNull(getBravelixSpaceLogoHorizontalMargin()));
		return SUCCESS;
	}

	public String saveHorizontalPosition() {
		if (!calculateAndValidateResponseJSON(false)) {
			return ERROR;
		}
		BravelixThemeSettings.setSpaceLogoHorizontalPosition(getSpace(),
				BravelixString.trimToNull(getBravelixSpaceLogoHorizontalPosition()));
		return SUCCESS;
	}

	public String saveVerticalMargin() {
		if (!calculateAndValidateResponseJSON(false)) {
			return ERROR;
		}
		BravelixThemeSettings.setSpaceLogoVerticalMargin(getSpace(),
				BravelixString.trimToNull(getBravelixSpaceLogoVerticalMargin()));
		return SUCCESS;
	}

	public String saveVerticalPosition() {
		if (!calculateAndValidateResponseJSON(false)) {
			return ERROR;
		}
		BravelixThemeSettings.setSpaceLogoVerticalPosition(getSpace(),
				BravelixString.trimToNull(getBravelixSpaceLogoVerticalPosition()));
		return SUCCESS;
	}

	public String saveWidth() {
		if (!calculateAndValidateResponseJSON(false)) {
			return ERROR;
		}
		BravelixThemeSettings.setSpaceLogoWidth(getSpace(), BravelixString.trimToNull(getBravelixSpaceLogoWidth()));
		return SUCCESS;
	}

	@StrutsParameter
	public void setBravelixSpaceLogoHeight(String x) {
		bravelixSpaceLogoHeight = x;
	}

	@StrutsParameter
	public void setBravelixSpaceLogoHorizontalMargin(String x) {
		bravelixSpaceLogoHorizontalMargin = x;
	}

	@StrutsParameter
	public void setBravelixSpaceLogoHorizontalPosition(String x) {
		bravelixSpaceLogoHorizontalPosition = x;
	}

	@StrutsParameter
	public void setBravelixSpaceLogoVerticalMargin(String y) {
		bravelixSpaceLogoVerticalMargin = y;
	}

	@StrutsParameter
	public void setBravelixSpaceLogoVerticalPosition(String y) {
		bravelixSpaceLogoVerticalPosition = y;
	}

	@StrutsParameter
	public void setBravelixSpaceLogoWidth(String x) {
		bravelixSpaceLogoWidth = x;
	}

	@StrutsParameter
	public void setLogoTargetSpaceKey(String aSpaceKey) {
		logoTargetSpaceKey = aSpaceKey;
	}

	@StrutsParameter
	public void setSelector(String x) {
		selector = x;
	}

}
