/* Stand-in for the Confluence host: a macro that the host runs for each ac:structured-macro of its name. */
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro {

	/** What the macro takes as its body: nothing, the text as written, or the body rendered to HTML. */
	enum BodyType {
		NONE, PLAIN_TEXT, RICH_TEXT
	}

	/** Whether the output stands on its own (BLOCK) or sits inside a line of text (INLINE). */
	enum OutputType {
		BLOCK, INLINE
	}

	String execute(Map<String, String> parameters, String body, ConversionContext context)
			throws MacroExecutionException;

	BodyType getBodyType();

	OutputType getOutputType();
}
