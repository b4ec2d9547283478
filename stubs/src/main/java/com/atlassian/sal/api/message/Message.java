/* Stand-in for the Confluence host: a message an upgrade task reports. */
package com.atlassian.sal.api.message;

/**
 * Empty here; a real message gives its key and arguments.
 */
public interface Message {
}
