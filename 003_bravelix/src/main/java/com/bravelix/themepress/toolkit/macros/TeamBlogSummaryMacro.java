/*
 * Builds one entry for each user in the users parameter, in that order, and hands the list to a
 * template. Each entry is the user's latest blog post from their personal space. When no post is
 * found, the entry is the User object itself, so the template has to handle both types.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.user.User;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixList;

import java.util.Map;

/**
 * Lists the latest personal blog post for each of the users specified in the
 * users parameter. Users without a blog post are listed themselves.
 */
public class TeamBlogSummaryMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "zen/templates/team-blog-summary.vm";

	@SuppressWarnings("unchecked")
	@Override
	public synchronized String execute(Map parameters, String body,
			ConversionContext context) throws MacroExecutionException {
		super.execute(parameters, body, context);
		// The element type is Object because the list holds BlogPost and User entries side by
		// side.
		BravelixList<Object> posts = new BravelixList();
		for (User user : usersValue()) {
			BlogPost post = Confluence.findLatestBlogPost(Confluence.getPersonalSpaceKey(user));
			if (post != null) {
				posts.add(post);
			} else {
				posts.add(user);
			}
		}
		velocityContextAdd("posts", posts);
		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.INLINE;
	}
}
