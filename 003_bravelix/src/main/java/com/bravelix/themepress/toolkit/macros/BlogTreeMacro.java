/*
 * Lists the blog posts of one space, newest first, on a blog post. The space comes from the key
 * parameter or defaults to the current one. Input is checked before anything reaches the template,
 * and each invalid case becomes a MacroExecutionException shown to the page author.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.confluence.CreateDateSortOrder;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.List;
import java.util.Map;

public class BlogTreeMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/blog-tree.vm";

	@Override
	public String execute(@SuppressWarnings("rawtypes") Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

		// Validate
		if (!macroContext.isBlogPost()) {
			// Used on any other content type, the macro fails here before any search or rendering.
			throw new MacroExecutionException("Only valid on blog posts (not regular or architect pages).");
		}
		// An unknown key is rejected up front, so spaceFromValue below only ever sees a key that
		// exists.
		if (macroContext.hasStringValue("key") && !Confluence.isSpace(macroContext.stringValue("key"))) {
			throw new MacroExecutionException("Specified space key '" + macroContext.stringValue("key")
					+ "' does not exist.");
		}

		// Without a key, the macro lists the space that holds the current blog post.
		Space space = macroContext.hasStringValue("key") ? macroContext.spaceFromValue("key") : macroContext.getSpace();
		macroContext.velocityContextAdd("space", space);
		// The space's blog posts, newest first, for the template to list.
		List<BlogPost> posts = Confluence.getAllBlogPosts(space);
		posts.sort(new CreateDateSortOrder(false));
		macroContext.velocityContextAdd("posts", posts);
		// The element id is unique per render, so two trees on one page don't clash.
		macroContext.velocityContextAdd("blog-tree-id", localSafeId("blog-tree"));

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	/**
	 * Reports inline, matching getOutputType below.
	 */
	public boolean isInline() {
		return true;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
