/* Stand-in for the Confluence host: a label was put on or taken off a page, attachment or space description. */
package com.atlassian.confluence.event.events.label;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;

public abstract class LabelEvent extends ConfluenceEvent {

	protected final Label label;
	protected final Labelable labelled;

	protected LabelEvent(Object source, Label label, Labelable labelled) {
		super(source);
		this.label = label;
		this.labelled = labelled;
	}

	public Label getLabel() {
		return label;
	}

	public Labelable getLabelled() {
		return labelled;
	}
}
