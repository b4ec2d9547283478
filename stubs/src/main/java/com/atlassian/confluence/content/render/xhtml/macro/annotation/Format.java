/* Stand-in for the Confluence host: the form in which a macro wants its body handed in. */
package com.atlassian.confluence.content.render.xhtml.macro.annotation;

public enum Format {
	/** The body as written in storage format, not yet rendered. */
	Storage
}
