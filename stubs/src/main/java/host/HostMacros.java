/*
 * Stand-in for the Confluence host: the host's own macros that the plug-in renders or writes, in
 * plain forms. profile (parameter user): the user's name and e-mail. expand (parameter title): the
 * title, then the body.
 */
package host;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import java.util.Map;

import static com.atlassian.confluence.util.HtmlUtil.htmlEncode;

public class HostMacros {

	/** Registers the host's macros; the plug-in's, registered later, take their names over. */
	static void register(MacroRegistry registry) {
		registry.register("profile", new Profile());
		registry.register("expand", new Expand());
	}

	static class Profile implements Macro {

		@Override
		public String execute(Map<String, String> parameters, String body, ConversionContext context)
				throws MacroExecutionException {
			User user = ((UserAccessor) Site.component("userAccessor")).getUserByName(parameters.get("user"));
			if (user == null) {
				throw new MacroExecutionException("No user " + parameters.get("user"));
			}
			return "<div class=\"profile\"><p class=\"name\">" + htmlEncode(user.getFullName()) + "</p><p class=\"email\">"
					+ htmlEncode(user.getEmail()) + "</p></div>";
		}

		@Override
		public BodyType getBodyType() {
			return BodyType.NONE;
		}

		@Override
		public OutputType getOutputType() {
			return OutputType.BLOCK;
		}
	}

	static class Expand implements Macro {

		@Override
		public String execute(Map<String, String> parameters, String body, ConversionContext context) {
			String title = parameters.get("title");
			return "<div class=\"expand-container\"><div class=\"expand-control\">"
					+ htmlEncode(title == null || title.isBlank() ? "Click here to expand..." : title)
					+ "</div><div class=\"expand-content\">" + (body == null ? "" : body) + "</div></div>";
		}

		@Override
		public BodyType getBodyType() {
			return BodyType.RICH_TEXT;
		}

		@Override
		public OutputType getOutputType() {
			return OutputType.BLOCK;
		}
	}
}
