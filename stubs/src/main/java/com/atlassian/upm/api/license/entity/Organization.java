/* Stand-in for the Confluence host: the organization named in a plug-in licence. */
package com.atlassian.upm.api.license.entity;

public interface Organization {
}
