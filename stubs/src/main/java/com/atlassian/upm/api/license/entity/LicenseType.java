/* Stand-in for the Confluence host: the kind of a plug-in licence. */
package com.atlassian.upm.api.license.entity;

/**
 * No constants here; the real enum names the licence kinds.
 */
public enum LicenseType {
}
