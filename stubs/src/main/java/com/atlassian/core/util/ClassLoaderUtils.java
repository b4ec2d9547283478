/* Stand-in for the Confluence host: finds resources on the class path, through the caller's class loader first. */
package com.atlassian.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public class ClassLoaderUtils {

	/** The resource's contents, or null when no class loader has it. */
	public static InputStream getResourceAsStream(String name, Class<?> callingClass) {
		String path = stripSlash(name);
		InputStream stream = callingClass.getClassLoader().getResourceAsStream(path);
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		return stream != null || context == null ? stream : context.getResourceAsStream(path);
	}

	/** Every resource of that name, from the caller's class loader, else from the thread's. */
	public static Enumeration<java.net.URL> getResources(String name, Class<?> callingClass) throws IOException {
		String path = stripSlash(name);
		Enumeration<java.net.URL> found = callingClass.getClassLoader().getResources(path);
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		return found.hasMoreElements() || context == null ? found : context.getResources(path);
	}

	protected static String stripSlash(String name) {
		return name.startsWith("/") ? name.substring(1) : name;
	}
}
