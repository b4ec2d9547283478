/*
 * Stand-in for the Confluence host: renders Velocity, either template text handed in or a
 * template loaded from the classpath, with the real Velocity engine.
 */
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class VelocityUtils {

	private static VelocityEngine engine;

	public static synchronized VelocityEngine getVelocityEngine() {
		if (engine == null) {
			VelocityEngine velocity = new VelocityEngine();
			velocity.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
			velocity.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
			velocity.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
			velocity.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
			velocity.setProperty(RuntimeConstants.OUTPUT_ENCODING, "UTF-8");
			velocity.init();
			engine = velocity;
		}
		return engine;
	}

	/** Renders the given template text. */
	public static String getRenderedContent(CharSequence templateText, Map<?, ?> context) {
		return getRenderedContent(templateText, toContext(context));
	}

	public static String getRenderedContent(CharSequence templateText, Context context) {
		StringWriter out = new StringWriter();
		getVelocityEngine().evaluate(context, out, "content", String.valueOf(templateText));
		return out.toString();
	}

	/** Renders the template at the given classpath location. */
	public static String getRenderedTemplate(String templateName, Map<?, ?> context) {
		return getRenderedTemplate(templateName, toContext(context));
	}

	public static String getRenderedTemplate(String templateName, Context context) {
		StringWriter out = new StringWriter();
		getVelocityEngine().mergeTemplate(templateName.replaceFirst("^/+", ""), "UTF-8", context, out);
		return out.toString();
	}

	/** A copy, so that #set in a template leaves the caller's map as it was. */
	@SuppressWarnings("unchecked")
	private static Context toContext(Map<?, ?> context) {
		return new VelocityContext(new HashMap<>((Map<String, Object>) context));
	}
}
