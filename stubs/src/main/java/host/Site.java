/*
 * Stand-in for the Confluence host: creates the host's services over one in-memory site and
 * registers each under its bean name, where the plug-in's facade finds it.
 */
package host;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.PageViewManager;
import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.pages.persistence.dao.DraftDao;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.SpaceLabelManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.content.render.xhtml.StorageFormatCleaner;
import com.atlassian.confluence.diff.HtmlDiffer;
import com.atlassian.confluence.macro.browser.MacroParameterTypeParser;
import com.atlassian.confluence.util.diffs.MergerManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.DefaultEventPublisher;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.DarkFeatureManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import java.io.File;

public class Site {

	private static boolean started;

	/** Starts an empty site once; later calls do nothing. */
	public static synchronized void start() {
		if (!started) {
			reset();
		}
	}

	/** Replaces every service with a new, empty one. */
	public static synchronized void reset() {
		started = true;
		// In a running Confluence these services last as long as the server. Here reset can swap
		// them all for new ones at any time.
		ContainerManager.registerComponent("i18NBean", new I18NBean());
		ContainerManager.registerComponent("eventPublisher", new DefaultEventPublisher());
		ContainerManager.registerComponent("pageManager", new PageManager());
		ContainerManager.registerComponent("spaceManager", new SpaceManager());
		// --- content services ---
		PageManager pages = (PageManager) ContainerManager.getComponent("pageManager");
		ContainerManager.registerComponent("contentPropertyManager", new ContentPropertyManager());
		ContainerManager.registerComponent("draftManager", new DraftManager(pages));
		ContainerManager.registerComponent("draftDao", new DraftDao(pages));
		ContainerManager.registerComponent("pageViewManager", new PageViewManager(pages));

		// --- user and permission services ---
		com.atlassian.user.GroupManager groupManager = new com.atlassian.user.GroupManager();
		com.atlassian.confluence.security.ContentPermissionManager contentPermissionManager =
				new com.atlassian.confluence.security.ContentPermissionManager();
		groupManager.createGroup(com.atlassian.confluence.security.PermissionManager.ADMINISTRATORS_GROUP);
		ContainerManager.registerComponent("groupManager", groupManager);
		ContainerManager.registerComponent("userAccessor", new com.atlassian.confluence.user.UserAccessor());
		ContainerManager.registerComponent("contentPermissionManager", contentPermissionManager);
		ContainerManager.registerComponent("permissionManager",
				new com.atlassian.confluence.security.PermissionManager(groupManager, contentPermissionManager));
		com.atlassian.confluence.user.AuthenticatedUserThreadLocal.set(null);

		// --- label, attachment and search services ---
		ContainerManager.registerComponent("labelManager", new LabelManager());
		ContainerManager.registerComponent("spaceLabelManager", new SpaceLabelManager());
		ContainerManager.registerComponent("attachmentManager", new AttachmentManager());
		ContainerManager.registerComponent("fileUploadManager", new FileUploadManager());
		ContainerManager.registerComponent("searchManager", new SearchManager());
		ContainerManager.registerComponent("predefinedSearchBuilder", new PredefinedSearchBuilder());

		// --- rendering services ---
		MacroRegistry macroRegistry = new MacroRegistry();
		ContainerManager.registerComponent("macroRegistry", macroRegistry);
		ContainerManager.registerComponent("viewRenderer",
				new Renderer(macroRegistry, pages));
		ContainerManager.registerComponent("xhtmlContent", new XhtmlContent());
		ContainerManager.registerComponent("formatConverter", new FormatConverter());
		ContainerManager.registerComponent("storageFormatCleaner", new StorageFormatCleaner());
		ContainerManager.registerComponent("macroParameterTypeParser", new MacroParameterTypeParser());
		ContainerManager.registerComponent("mergerManager", new MergerManager());
		ContainerManager.registerComponent("htmlDiffer", new HtmlDiffer());

		// --- infrastructure services ---
		BootstrapManager bootstrapManager = new BootstrapManager();
		ContainerManager.registerComponent("bootstrapManager", bootstrapManager);
		ContainerManager.registerComponent("cacheManager", new CacheManager());
		ContainerManager.registerComponent("bandanaManager", new BandanaManager());
		ContainerManager.registerComponent("settingsManager", new SettingsManager());
		ContainerManager.registerComponent("darkFeatureManager", new DarkFeatureManager());
		ContainerManager.registerComponent("pluginAccessor", new PluginAccessor());
		ContainerManager.registerComponent("themeManager", new ThemeManager());
		ContainerManager.registerComponent("schedulerService", new SchedulerService());
		ContainerManager.registerComponent("pluginLicenseManager", new PluginLicenseManager());
		ContainerManager.registerComponent("thirdPartyPluginLicenseStorageManager", new ThirdPartyPluginLicenseStorageManager());
		ContainerManager.registerComponent("transactionTemplate", new TransactionTemplate());
		ContainerManager.registerComponent("pluginSettingsFactory", new PluginSettingsFactory());
		ContainerManager.registerComponent("mailServerManager", new MailServerManager(new SMTPMailServer(
				new File(bootstrapManager.getConfluenceHome(), "mail"), "confluence@localhost")));

		// --- request services ---
		ContainerManager.registerComponent("xsrfTokenGenerator", new SessionXsrfTokenGenerator());
		ContainerManager.registerComponent("gateKeeper", new GateKeeper());

		// --- content by search handle ---
		ContainerManager.registerComponent("anyTypeDao", new com.atlassian.confluence.core.persistence.AnyTypeDao(pages));

		// --- plug-in framework (ThemePress layer) ---
		PluginObjects pluginObjects = new PluginObjects();
		ContainerManager.registerComponent("hostContainer", pluginObjects);
		ContainerManager.registerComponent("moduleFactory", pluginObjects);

		// --- space and page watches ---
		ContainerManager.registerComponent("notificationManager",
				new com.atlassian.confluence.mail.notification.NotificationManager());
	}

	/**
	 * Unlike Confluence, whose services exist before plug-in code runs, here the first lookup
	 * starts the site and creates every service.
	 */
	public static <T> T component(String name) {
		start();
		@SuppressWarnings("unchecked")
		T component = (T) ContainerManager.getComponent(name);
		return component;
	}
}
