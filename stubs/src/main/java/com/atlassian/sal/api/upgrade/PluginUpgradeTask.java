/* Stand-in for the Confluence host: a task a plug-in runs once its stored build number is below the task's. */
package com.atlassian.sal.api.upgrade;

import com.atlassian.sal.api.message.Message;

import java.util.Collection;

public interface PluginUpgradeTask {

	int getBuildNumber();

	String getShortDescription();

	Collection<Message> doUpgrade() throws Exception;

	String getPluginKey();
}
