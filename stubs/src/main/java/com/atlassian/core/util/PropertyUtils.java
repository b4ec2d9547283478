/* Stand-in for the Confluence host: reads a properties file from a stream, and closes the stream. */
package com.atlassian.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyUtils {

	/** The properties the stream holds; empty when there is no stream or it cannot be read. */
	public static Properties getPropertiesFromStream(InputStream in) {
		Properties properties = new Properties();
		if (in == null) {
			return properties;
		}
		try (InputStream stream = in) {
			properties.load(stream);
		} catch (IOException e) {
			properties.clear();
		}
		return properties;
	}
}
