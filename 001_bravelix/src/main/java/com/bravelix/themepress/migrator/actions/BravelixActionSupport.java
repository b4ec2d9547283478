/*
 * Base Struts action for the migrator's admin endpoints: it holds request parameters (audit,
 * scope, page id, space key, theme name, url), resolves the page and space they point to, reads
 * theme or attachment images to report their size, and builds JSON response strings. The JSON
 * helpers store a serialized object in the result field and return the Struts result name, so a
 * subclass method can end with return setJSONSuccess(json). The scope and audit parameters become
 * flags through isZenSpacesOnly and isAuditing, which subclasses copy into Migrator before
 * running. validate adds an action error unless the current user is a Confluence administrator.
 */
package com.bravelix.themepress.migrator.actions;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixSize2D;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.migrator.util.Logger;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.util.PageDesignerResponse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

/**
 * This is the default implementation for all action classes in Bravelix-based
 * Confluence plugins.
 */
@SuppressWarnings("serial")
public class BravelixActionSupport extends ConfluenceActionSupport {

	/**
	 * Serves both as the JSON success key and as the Struts result name returned by execute and
	 * the setJSONSuccess helpers.
	 */
	public static final String SUCCESS_KEY = "success";
	public static final String MESSAGE_KEY = "message";
	/**
	 * Only this exact scope value makes isZenSpacesOnly true; any other value, including null,
	 * gives false.
	 */
	public static final String ZEN_SPACES_ONLY = "zen";
	/**
	 * Only this exact audit value makes isAuditing true; null or anything else gives false.
	 */
	public static final String AUDIT_ONLY = "audit";

	// This is the default execute method. It just returns a
	// success message. It can be overridden by subclasses.
	@Override
	public String execute() throws Exception {
		return SUCCESS_KEY;
	}

	protected String audit, result, scope, spaceKey, pageId, themeName, url;

	public String getAudit() {
		return audit;
	}

	protected File getImageFile(String imageFileName, String themeName)
			throws IOException {
		return ThemePlugin.getImageLocation(themeName, imageFileName);
	}

	/**
	 * Returns a 0 by 0 size when readImage gives null (a name unset or the file unreadable);
	 * otherwise the dimensions are taken first and the image is then flushed to release its
	 * reconstructable resources.
	 */
	public BravelixSize2D getImageSize(String imageFileName, String themeName) {
		BufferedImage image = readImage(imageFileName, themeName);
		BravelixSize2D size = (image == null) ? new BravelixSize2D(0, 0)
				: new BravelixSize2D(image.getHeight(), image.getWidth());

		if (image != null) {
			image.flush();
		}

		image = null;
		return size;
	}

	public AbstractPage getPage() {
		return Confluence.getPageOrBlogPost(getPageId());
	}

	public String getPageId() {
		return pageId;
	}

	/**
	 * Same sizing pattern as getImageSize, but the image comes from an attachment on the given
	 * page.
	 */
	public BravelixSize2D getPageImageSize(AbstractPage page,
			String attachmentFileName) {
		BufferedImage image = Confluence.readImageAttachment(page,
				attachmentFileName);
		BravelixSize2D size = (image == null) ? new BravelixSize2D(0, 0)
				: new BravelixSize2D(image.getHeight(), image.getWidth());

		if (image != null) {
			image.flush();
		}

		image = null;
		return size;
	}

	public String getResult() {
		return result;
	}

	public String getScope() {
		return scope;
	}

	/**
	 * With no space key set, the key is taken from the page named by pageId and cached in
	 * spaceKey, so later calls skip the page lookup.
	 */
	public Space getSpace() {
		if (spaceKey == null && getPage() != null) {
			spaceKey = getPage().getSpaceKey();
		}
		return Confluence.getSpace(getSpaceKey());
	}

	public String getSpaceKey() {
		if (spaceKey == null && getPage() != null) {
			spaceKey = getPage().getSpaceKey();
		}
		return spaceKey;
	}

	public String getThemeName() {
		return themeName;
	}

	public String getUrl() {
		return url;
	}

	public boolean isAuditing() {
		return AUDIT_ONLY.equals(getAudit());
	}

	public boolean isZenSpacesOnly() {
		return ZEN_SPACES_ONLY.equals(getScope());
	}

	public String jsonSuccess() {
		JSONObject json = new JSONObject();
		json.put(SUCCESS_KEY, true);
		return setJSONSuccess(json);
	}

	/**
	 * Returns null without reading anything when either name is unset, and logs a warning and
	 * returns null on IOException; ImageIO.read itself also returns null when no reader accepts
	 * the file, so callers need only a null check.
	 */
	protected BufferedImage readImage(String imageFileName, String themeName) {
		if (BravelixString.isSet(imageFileName) && BravelixString.isSet(themeName)) {
			try {
				return ImageIO.read(getImageFile(imageFileName, themeName));
			} catch (IOException e) {
				Logger.warn("Couldn't read " + imageFileName + " from "
						+ themeName);
				return null;
			}
		} else {
			return null;
		}
	}

	protected BufferedImage readPageImage(AbstractPage page,
			String attachmentFileName) {
		return Confluence.readImageAttachment(page, attachmentFileName);
	}

	/**
	 * The annotation lets Struts set this field from a request parameter; in this class only the
	 * audit and scope setters carry it.
	 */
	@StrutsParameter
	public void setAudit(String audit) {
		this.audit = audit;
	}

	/**
	 * The caller gets "error" as the Struts result name, while the JSON body carries success false
	 * and the message.
	 */
	public String setJSONError(String message) {
		return setJSONError(message, new JSONObject());
	}

	public String setJSONError(String message, JSONObject json) {
		json.put(SUCCESS_KEY, false); // this should always be false
		json.put(MESSAGE_KEY, message);
		setJSONResult(json);
		return "error";
	}

	/**
	 * Every JSON helper ends here, so result always holds the most recently set JSON text.
	 */
	public void setJSONResult(JSONObject jsonObject) {
		setResult(jsonObject.toString());
	}

	public String setJSONSuccess(JSONObject json) {
		setJSONResult(json);
		return SUCCESS_KEY;
	}

	public String setJSONSuccess(String action, String id,
			MacroDefinition element) throws XhtmlException {
		return setJSONSuccess(action, id, element, null);
	}

	/**
	 * Wraps the single macro in a list so both element overloads share one response builder.
	 */
	public String setJSONSuccess(String action, String id,
			MacroDefinition element, String html) throws XhtmlException {
		List<MacroDefinition> elements = new ArrayList<MacroDefinition>();
		elements.add(element);
		return setJSONSuccess(action, id, elements, html);
	}

	public String setJSONSuccess(String action, String id,
			List<MacroDefinition> elements) throws XhtmlException {
		return setJSONSuccess(action, id, elements, null);
	}

	/**
	 * Builds the body from PageDesignerResponse for the page named by pageId, then adds id and
	 * html; the shorter overloads pass html as null.
	 */
	public String setJSONSuccess(String action, String id,
			List<MacroDefinition> elements, String html) throws XhtmlException {
		JSONObject json = PageDesignerResponse.jsonResponse(getPage(), true,
				elements, action, false);
		json.put("id", id);
		json.put("html", html);
		return setJSONSuccess(json);
	}

	/**
	 * Plain success body with action and id, needing no page lookup.
	 */
	public String setJSONSuccess(String action, String id) {
		JSONObject json = new JSONObject();
		json.put(SUCCESS_KEY, true);
		json.put("action", action);
		json.put("id", id);
		return setJSONSuccess(json);
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public void setResult(String result) {
		this.result = result;
	}

	@StrutsParameter
	public void setScope(String scope) {
		this.scope = scope;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}
}
