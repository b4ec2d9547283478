/* Stand-in for the Confluence host: why a plug-in licence is not valid. */
package com.atlassian.upm.api.license.entity;

/**
 * No constants here; the real enum names why a licence fails.
 */
public enum LicenseError {
}
