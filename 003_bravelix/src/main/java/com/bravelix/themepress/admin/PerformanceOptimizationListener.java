/*
 * Invalidates rendering caches when content that affects rendered pages changes. Page changes,
 * comment changes on a page and permission changes on a page share handlePageChanged. Label
 * changes on a space description reset only the non-theme caches.
 */
package com.bravelix.themepress.admin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.security.ContentPermissionEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.bravelix.core.listeners.BravelixAbstractChangeListener;
import com.bravelix.themepress.model.PageWrapper;
import com.bravelix.themepress.util.RenderedPageCache;
import com.bravelix.themepress.util.ThemePress;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named
public class PerformanceOptimizationListener
	extends BravelixAbstractChangeListener {

	@Inject
	public PerformanceOptimizationListener(@ConfluenceImport EventPublisher eventPublisher) {
		super(eventPublisher);
	}

	@Override
	protected void handlePageChanged(AbstractPage abstractPage) {
		// The PageWrapper cache is cleared only for architect pages, but the rendered page cache
		// is cleared for every changed page.
		if (ThemePress.isArchitectPage(abstractPage)) {
			PageWrapper.resetCache();
		}
		RenderedPageCache.resetCache();
	}

	@Override
	protected void handleCommentChanged(Comment comment, AbstractPage abstractPage) {
		// Comments with no owning page are ignored.
		if (abstractPage != null) {
			handlePageChanged(abstractPage);
		}
	}

	@Override
	protected void handleLabelChanged(Label label, Labelable labelable) {
		// Labels on pages or attachments are ignored here; only space description labels trigger a
		// reset.
		if (labelable instanceof SpaceDescription) {
			ThemePress.resetCachesNonTheme();
		}
	}

	@EventListener
	public void contentPermissionEvent(ContentPermissionEvent event) {
		ContentEntityObject ceo = event.getContent();
		// Only Page content is handled, so permission changes on other content types, such as blog
		// posts, reset nothing here.
		if (ceo instanceof Page) {
			handlePageChanged((Page) ceo);
		}
	}

}
