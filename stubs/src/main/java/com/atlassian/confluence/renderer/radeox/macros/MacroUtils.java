/* Stand-in for the Confluence host: the default Velocity context for macros, as a map. */
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.confluence.setup.struts.ConfluenceVelocityManager;
import com.atlassian.confluence.velocity.ContextUtils;

import java.util.Map;

public class MacroUtils {

	/** A new map each time, which the caller may fill. */
	public static Map<String, Object> defaultVelocityContext() {
		return ContextUtils.toMap(ConfluenceVelocityManager.getConfluenceVelocityContext());
	}
}
