/*
 * Confluence action that builds a JSON list of YouTube videos whose IDs, titles, captions and
 * player size all come from text keys under one prefix. execute reads the comma-separated ID list;
 * for each ID it renders a widget macro pointing at the YouTube watch URL, with an optional
 * caption heading in front. The JSON string is stored in result so the view can read it through
 * getResult.
 */
package com.bravelix.themepress.lesson.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.MacroParser;
import com.bravelix.core.util.BravelixString;

import java.util.List;

public class LearnAction extends ConfluenceActionSupport
{
	/**
	 * The bare key holds the comma-separated IDs; ".<id>" and ".<id>.caption" hold per-video text,
	 * and ".height" and ".width" are shared by every video.
	 */
	protected static final String YOU_TUBE_ID_KEY = "com.bravelix.themepress.learn.videos";

	protected String result;

	@SuppressWarnings("unchecked")
	public String execute() throws Exception
	{
		JSONArray videos = new JSONArray();
		for (String youTubeID : getYouTubeIDs())
		{
			JSONObject youTube = new JSONObject();
			youTube.put("id", youTubeID);
			youTube.put("title", getTitleForYouTubeID(youTubeID));
			youTube.put("html", getHtmlForYouTube(youTubeID));
			videos.put(youTube);
		}

		JSONObject json = new JSONObject();
		json.put("success", true);
		json.put("videos", videos);
		setResult(json.toString());

		return SUCCESS;
	}

	public String getCaptionForYouTubeID(String id)
	{
		return getValueIfSpecified(YOU_TUBE_ID_KEY + "." + id + ".caption");
	}

	public String getHeightForYouTubeVideos()
	{
		return getValueIfSpecified(YOU_TUBE_ID_KEY + ".height");
	}

	public String getHtmlForYouTube(String id) throws Exception
	{
		String caption = getCaptionForYouTubeID(id);
		caption = (BravelixString.isSet(caption) ? "<h1 "
				+ "style='margin:0 0 12px 0'>" + caption + "</h1>" : "");
		MacroDefinition macro = MacroParser.createMacroDefinition("widget");
		MacroParser.setParameter(macro, "url", "http://www.youtube.com/watch?v="
				+ id, null);
		MacroParser.setParameter(macro, "height",
				getHeightForYouTubeVideos(), null);
		MacroParser.setParameter(macro, "width",
				getWidthForYouTubeVideos(), null);
		return caption + Confluence.render(macro, null);
	}

	public String getResult()
	{
		return result;
	}

	public String getTitleForYouTubeID(String id)
	{
		return getValueIfSpecified(YOU_TUBE_ID_KEY + "." + id);
	}

	public String getValueIfSpecified(String key)
	{
		String value = Confluence.getText(key);
		// A lookup that yields nothing set, or just the key echoed back, counts as unspecified and
		// gives null; otherwise the text is fetched a second time and returned.
		return (BravelixString.isSet(value) && !key.equals(value) ? Confluence
				.getText(key) : null);
	}

	public String getWidthForYouTubeVideos()
	{
		return getValueIfSpecified(YOU_TUBE_ID_KEY + ".width");
	}

	public List<String> getYouTubeIDs()
	{
		return BravelixString.splitCommaSeparated(getValueIfSpecified(YOU_TUBE_ID_KEY));
	}

	public void setResult(String result)
	{
		this.result = result;
	}
}
