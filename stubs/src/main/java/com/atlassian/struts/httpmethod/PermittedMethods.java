/* Stand-in for the Confluence host: the HTTP methods an action method answers; the host refuses others (405). */
package com.atlassian.struts.httpmethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface PermittedMethods {

	HttpMethod[] value();
}
