/* Stand-in for the Confluence host: published when a label is taken off something. */
package com.atlassian.confluence.event.events.label;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;

public class LabelRemoveEvent extends LabelEvent {

	public LabelRemoveEvent(Object source, Label label, Labelable labelled) {
		super(source, label, labelled);
	}
}
