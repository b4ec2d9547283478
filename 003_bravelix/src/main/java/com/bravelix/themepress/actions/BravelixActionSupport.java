/*
 * Base for the plugin's Struts actions that answer with JSON. Helpers build a JSONObject, store
 * its text in result through setJSONResult, and return the result name that the action hands back
 * to Struts. Page id, space key and URL arrive through annotated setters, and getSpace and
 * getSpaceKey fall back to the page's own space when no key was given. Image helpers read theme
 * images or page attachments and report their size, giving 0x0 when nothing can be read.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixSize2D;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.util.PageDesignerResponse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.json.JSONException;

public class BravelixActionSupport extends ConfluenceActionSupport {

	/**
	 * Serves both as the JSON flag name and as the result name; its value matches the standard
	 * Struts SUCCESS result string.
	 */
	public static final String SUCCESS_KEY = "success";

	public static final String MESSAGE_KEY = "message";

	public static final String HELP_MSG = "<p>Please open a ticket at "
		+ "<a href='http://helpdesk.example'>"
		+ "http://helpdesk.example</a> "
		+ "if you need further support.</p>";

	protected String spaceKey;

	protected String pageId;

	protected String themeName;

	/**
	 * Text of the last JSON response built by setJSONResult; each helper call replaces it, and
	 * getResult reads it back.
	 */
	protected String result;

	protected String url;

	/**
	 * The default does no work and just returns the success result name; subclasses override it
	 * with their real work.
	 */
	public String execute() throws Exception {
		return SUCCESS_KEY;
	}

	/** The request being served. */
	public HttpServletRequest getActiveRequest() {
		return ServletContextThreadLocal.getRequest();
	}

	/** The request with its uploaded files when it is a multipart upload; else null. */
	public MultiPartRequestWrapper getMultiPartRequest() {
		HttpServletRequest request = getActiveRequest();
		return request instanceof MultiPartRequestWrapper ? (MultiPartRequestWrapper) request : null;
	}

	public String getPageUrl(AbstractPage abstractPage) {
		return Confluence.getPageURL(abstractPage);
	}

	protected File getImageFile(String imageFileName, String themeName)
		throws IOException {
		return ThemePlugin.getImageLocation(themeName, imageFileName);
	}

	/**
	 * Returns 0x0 when no image can be read, so callers never get null. BravelixSize2D takes height
	 * first, then width.
	 */
	public BravelixSize2D getImageSize(String imageFileName, String themeName) {
		// readImage yields null for unset names, unreadable files and formats ImageIO has no
		// reader for, and all of these end as 0x0. For example, an image 300 wide and 200 high
		// gives BravelixSize2D(200, 300).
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
	 * Annotated so Struts may fill it from the request; getPage, and through it getSpace and
	 * getSpaceKey, depend on it.
	 */
	@StrutsParameter
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public BravelixSize2D getPageImageSize(AbstractPage abstractPage,
		String attachmentName) {
		// Same 0x0 fallback and height-first order as getImageSize, but for an attachment of the
		// given page.
		BufferedImage image = Confluence.readImageAttachment(abstractPage,
			attachmentName);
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

	public void setResult(String result) {
		this.result = result;
	}

	public Space getSpace() {
		// An explicit spaceKey wins. Only when none was set is the key taken from the page and
		// kept in the field, so later calls skip that lookup. With neither a key nor a page, the
		// key stays null.
		if (spaceKey == null && getPage() != null) {
			this.spaceKey = Confluence.getSpaceKey(getPage());
		}
		return Confluence.getSpace(getSpaceKey());
	}

	public String getSpaceKey() {
		// Same fallback as in getSpace, which calls this right after its own lookup; each getPage
		// call here resolves the page from pageId again.
		if (spaceKey == null && getPage() != null) {
			this.spaceKey = Confluence.getSpaceKey(getPage());
		}
		return spaceKey;
	}

	@StrutsParameter
	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public String getThemeName() {
		return themeName;
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	public String getUrl() {
		return url;
	}

	@StrutsParameter
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The exception's own message is the text both logged and sent.
	 */
	public String jsonError(Exception ex) throws JSONException {
		return jsonError(ex.getMessage(), ex);
	}

	public String jsonError(String message) throws JSONException {
		return jsonError(message, null);
	}

	/**
	 * Logs the message, with the stack trace when an exception is given. It then stores
	 * {success:false, message} as the result and returns ERROR so that Struts takes the error
	 * result.
	 */
	public String jsonError(String message, Exception ex) throws JSONException {
		if (ex == null) {
			BravelixLog.logError(message);
		} else {
			BravelixLog.logError(message, ex);
		}
		setJSONError(message);
		return ERROR;
	}

	/**
	 * Sends a bare {success:true} with no message.
	 */
	public String jsonSuccess() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(SUCCESS_KEY, true);
		return setJSONSuccess(json);
	}

	/** {success:true, message}. */
	public String jsonSuccess(String message) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(SUCCESS_KEY, true);
		json.put(MESSAGE_KEY, message);
		return setJSONSuccess(json);
	}

	protected BufferedImage readImage(String imageFileName, String themeName) {
		// Both names must be set; otherwise, or when the read fails, the result is null.
		// ImageIO.read throws IllegalArgumentException on a null input, which covers getImageFile
		// returning null, and it returns null itself when no reader knows the format.
		if (BravelixString.isSet(imageFileName) && BravelixString.isSet(themeName)) {
			try {
				return ImageIO.read(getImageFile(imageFileName, themeName));
			} catch (IllegalArgumentException e) {
				BravelixLog.logWarning("Couldn't read " + imageFileName
					+ " from " + themeName);
				return null;
			} catch (IOException e) {
				BravelixLog.logWarning("Couldn't read " + imageFileName
					+ " from " + themeName);
				return null;
			}
		}
		return null;
	}

	protected BufferedImage readPageImage(AbstractPage abstractPage,
		String attachmentName) {
		return Confluence.readImageAttachment(abstractPage, attachmentName);
	}

	public String setJSONError(String message) throws JSONException {
		return setJSONError(message, new JSONObject());
	}

	/**
	 * Adds the flag and the message to the given object, so a caller can pass one that already
	 * holds extra fields; a message already present there is replaced.
	 */
	public String setJSONError(String message, JSONObject json)
		throws JSONException {
		json.put(SUCCESS_KEY, false);
		json.put(MESSAGE_KEY, message);
		setJSONResult(json);
		return ERROR;
	}

	/** The error response with the text of the i18n key, the arguments put in. */
	public String setJSONMessage(String key, String arg) throws JSONException {
		return setJSONError(getText(key, new Object[] { arg }));
	}

	/**
	 * Like the one-argument form, the formatted text goes out as an error response with success
	 * set to false.
	 */
	public String setJSONMessage(String key, String arg1, String arg2) throws JSONException {
		return setJSONError(getText(key, new Object[] { arg1, arg2 }));
	}

	public void setJSONResult(JSONObject jsonObject) {
		setResult(jsonObject.toString());
	}

	/**
	 * Returns the success result name but adds no flag itself, so the JSON carries success:true
	 * only if the caller put it there.
	 */
	public String setJSONSuccess(JSONObject json) throws JSONException {
		setJSONResult(json);
		return SUCCESS_KEY;
	}

	public String setJSONSuccess(String action, String elementId,
		MacroDefinition element) throws XhtmlException, JSONException {
		return setJSONSuccess(action, elementId, element, null);
	}

	public String setJSONSuccess(String action, String elementId,
		MacroDefinition element, String html) throws XhtmlException,
		JSONException {
		// Wraps the single macro in a one-element list so that the list overload builds the
		// response.
		List<MacroDefinition> elements = new ArrayList<MacroDefinition>();
		elements.add(element);
		return setJSONSuccess(action, elementId, elements, html);
	}

	public String setJSONSuccess(String action, String elementId,
		List<MacroDefinition> elements) throws XhtmlException, JSONException {
		return setJSONSuccess(action, elementId, elements, null);
	}

	public String setJSONSuccess(String action, String elementId,
		List<MacroDefinition> elements, String html) throws XhtmlException,
		JSONException {
		// The page designer response for the page resolved from pageId is built from the macros,
		// then tagged with the element id and the optional html.
		JSONObject json = PageDesignerResponse.jsonResponse(getPage(), true,
			elements, action, false);
		json.put("id", elementId);
		json.put("html", html);
		return setJSONSuccess(json);
	}

	public String setJSONSuccess(String action, String elementId)
		throws JSONException {
		// A response with no macro payload: only the flag, the action name and the element id.
		JSONObject json = new JSONObject();
		json.put(SUCCESS_KEY, true);
		json.put("action", action);
		json.put("id", elementId);
		return setJSONSuccess(json);
	}
}
