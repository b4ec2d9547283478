/* Stand-in for the Confluence host: the URL a PathConverter gives, a path and its query parameters. */
package com.atlassian.confluence.servlet.simpledisplay;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConvertedPath {

	protected final String path;
	protected final Map<String, String> parameters = new LinkedHashMap<>();

	public ConvertedPath(String path) {
		this.path = path;
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	/** The path with its parameters as a query, which the host forwards the request to. */
	public String getUrl() {
		StringBuilder url = new StringBuilder(path);
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			url.append(url.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(String.valueOf(parameter.getValue()), StandardCharsets.UTF_8));
		}
		return url.toString();
	}
}
