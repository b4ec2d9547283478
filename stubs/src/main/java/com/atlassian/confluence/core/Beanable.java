/* Stand-in for the Confluence host: an action whose answer is a bean that the host serializes. */
package com.atlassian.confluence.core;

public interface Beanable {

	Object getBean();
}
