/*
 * Stand-in for the Confluence host: finds class-path resources, first through the thread's context
 * class loader, then through the loader of the calling class (a plug-in's class finds its plug-in's
 * resources), then through the host's own. A doubled slash in a path (a folder joined to "/name")
 * reads as one, in a jar as in a folder.
 */
package com.atlassian.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClassLoaderUtils {

	/** The resource's URL, by path with or without a leading slash; null when no loader has it. */
	public static URL getResource(String path, Class<?> callingClass) {
		String name = name(path);
		for (ClassLoader loader : loaders(callingClass)) {
			URL url = loader.getResource(name);
			if (url != null) {
				return url;
			}
		}
		return null;
	}

	/** The resource's contents, or null when no loader has it. */
	public static InputStream getResourceAsStream(String path, Class<?> callingClass) {
		URL url = getResource(path, callingClass);
		try {
			return url == null ? null : url.openStream();
		} catch (IOException e) {
			return null;
		}
	}

	/** Every resource of that path on the loaders' class paths, each once. */
	public static Enumeration<URL> getResources(String path, Class<?> callingClass) throws IOException {
		Set<URL> found = new LinkedHashSet<>();
		for (ClassLoader loader : loaders(callingClass)) {
			found.addAll(Collections.list(loader.getResources(name(path))));
		}
		return Collections.enumeration(found);
	}

	private static String name(String path) {
		path = path == null ? null : path.replaceAll("/{2,}", "/");
		return path != null && path.startsWith("/") ? path.substring(1) : String.valueOf(path);
	}

	private static List<ClassLoader> loaders(Class<?> callingClass) {
		List<ClassLoader> loaders = new ArrayList<>();
		for (ClassLoader loader : new ClassLoader[] {Thread.currentThread().getContextClassLoader(),
				callingClass == null ? null : callingClass.getClassLoader(), ClassLoaderUtils.class.getClassLoader()}) {
			if (loader != null && !loaders.contains(loader)) {
				loaders.add(loader);
			}
		}
		return loaders;
	}
}
