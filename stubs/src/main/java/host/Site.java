/*
 * Stand-in for the Confluence host: creates the host's services over one in-memory site and
 * registers each under its bean name, where the plug-in's facade finds it.
 */
package host;

import com.atlassian.confluence.pages.PageManager;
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
		ContainerManager.registerComponent("i18NBean", new I18NBean());
		ContainerManager.registerComponent("eventPublisher", new DefaultEventPublisher());
		ContainerManager.registerComponent("pageManager", new PageManager());
		ContainerManager.registerComponent("spaceManager", new SpaceManager());
		// --- content services ---

		// --- user and permission services ---

		// --- label, attachment and search services ---

		// --- rendering services ---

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

	}

	public static <T> T component(String name) {
		start();
		@SuppressWarnings("unchecked")
		T component = (T) ContainerManager.getComponent(name);
		return component;
	}
}
