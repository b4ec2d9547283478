/*
 * Stand-in for the Confluence host: reads a plug-in's atlassian-plugin.xml and creates its modules.
 * Components live in a Spring context that also holds the host's services as beans (by name and
 * type); every other module class the host creates through that context, so constructors and
 * setters get injected the same way. A module that fails to load is logged and left out. A module of
 * a type that a plug-in adds is made by the module descriptor factory (a @ModuleType component) that
 * has the type, and enabled. Add-ons (other plug-ins' descriptors on the class path) load after it.
 */
package host;

import com.atlassian.config.lifecycle.LifecycleContext;
import com.atlassian.config.lifecycle.LifecycleItem;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.plugin.osgi.external.ListableModuleDescriptorFactory;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.spring.container.ContainerManager;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PluginLoader {

	private static final Logger log = Logger.getLogger(PluginLoader.class.getName());

	/** A module that answers on URL patterns: a servlet or a servlet filter. */
	public record Mapped(String key, Object instance, List<String> patterns, int weight) {
	}

	/** A web item or web section: where it goes, its label and link, and whether it shows. */
	public record WebItem(String kind, String key, String section, int weight, String label, String link, Element conditions) {
	}

	/** A layout: the host decorator it overrides and the Velocity template that replaces it. */
	public record Layout(String key, String overrides, String template) {
	}

	/** A velocity-context-item: an object the host puts into every template's context under its context key. */
	public record ContextItem(String key, String contextKey, Object instance) {
	}

	public final ClassLoader loader;
	public Plugin plugin;
	public GenericApplicationContext spring;
	public final Actions actions = new Actions(this);
	public final List<Mapped> servlets = new ArrayList<>();
	public final List<Mapped> filters = new ArrayList<>();
	public final List<WebItem> webItems = new ArrayList<>();
	public final List<Layout> layouts = new ArrayList<>();
	/** Path converters by weight: they turn a display path (after /display/) into another URL. */
	public final List<Mapped> pathConverters = new ArrayList<>();
	/** "pluginKey:moduleKey/name" to the resource's location; a name ending in "/" is a folder. */
	public final Map<String, String> webResources = new LinkedHashMap<>();
	/** Lifecycle modules by their sequence. */
	protected final List<Map.Entry<Integer, LifecycleItem>> lifecycle = new ArrayList<>();
	protected final List<PluginUpgradeTask> upgradeTasks = new ArrayList<>();
	protected final Map<Element, Object> conditions = new HashMap<>();

	public PluginLoader(ClassLoader loader) {
		this.loader = loader;
	}

	/** Loads the plug-in whose atlassian-plugin.xml is on the class path; false when there is none. */
	public boolean load() throws Exception {
		Element root = descriptor("atlassian-plugin.xml");
		if (root == null) {
			return false;
		}
		plugin = new Plugin(root.getAttribute("key"), root.getAttribute("name"), loader);
		List<Element> modules = children(root);
		startSpring(root, modules);
		modules(plugin, modules);
		for (Object bean : beans(Object.class)) {
			if (hasEventListenerMethods(bean)) {
				publisher().register(bean);
			}
		}
		upgradeTasks.addAll(beans(PluginUpgradeTask.class));
		((PluginAccessor) Site.component("pluginAccessor")).installPlugin(plugin);
		lifecycle.sort(Map.Entry.comparingByKey());
		for (Map.Entry<Integer, LifecycleItem> item : lifecycle) {
			item.getValue().startup(new LifecycleContext() {
			});
		}
		// Every upgrade task runs on each load in this stub. The host's SAL runs only the tasks
		// whose build number is above the one it stored for the plug-in.
		upgradeTasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
		for (PluginUpgradeTask task : upgradeTasks) {
			Collection<Message> messages = task.doUpgrade();
			log.info("Upgrade task " + task.getBuildNumber() + " ran" + (messages == null || messages.isEmpty() ? "" : ": " + messages));
		}
		return true;
	}

	/** Loads an add-on, another plug-in whose descriptor is at the class path location, after the plug-in. */
	public void loadAddOn(String location) throws Exception {
		Element root = descriptor(location);
		Plugin addOn = new Plugin(root.getAttribute("key"), root.getAttribute("name"), loader);
		modules(addOn, children(root));
		((PluginAccessor) Site.component("pluginAccessor")).installPlugin(addOn);
	}

	protected Element descriptor(String path) throws Exception {
		URL descriptor = loader.getResource(path);
		if (descriptor == null) {
			return null;
		}
		try (InputStream in = descriptor.openStream()) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
	}

	protected void modules(Plugin owner, List<Element> modules) {
		for (Element module : modules) {
			try {
				module(owner, module);
			} catch (Exception | LinkageError ex) {
				log.log(Level.WARNING, "Module " + module.getTagName() + " " + module.getAttribute("key") + " left out", ex);
			}
		}
	}

	public void stop() {
		for (Map.Entry<Integer, LifecycleItem> item : lifecycle) {
			try {
				item.getValue().shutdown(new LifecycleContext() {
				});
			} catch (Exception ex) {
				log.log(Level.WARNING, "Lifecycle shutdown failed", ex);
			}
		}
		if (spring != null) {
			spring.close();
		}
	}

	/** The Spring context: the host's services, the components listed, and those found in the scan-packages. */
	protected void startSpring(Element root, List<Element> modules) throws Exception {
		spring = new GenericApplicationContext();
		spring.setClassLoader(loader);
		// A service registered under several names is one bean with aliases, so that it is found by its type.
		Map<Object, String> firstNames = new IdentityHashMap<>();
		ContainerManager.getComponents().forEach((name, service) -> {
			String first = firstNames.putIfAbsent(service, name);
			if (first == null) {
				spring.getBeanFactory().registerSingleton(name, service);
			} else {
				spring.registerAlias(first, name);
			}
		});
		AnnotationConfigUtils.registerAnnotationConfigProcessors(spring);
		String packages = param(first(root, "plugin-info"), "scan-packages");
		if (packages != null) {
			ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(spring, true);
			scanner.setResourceLoader(spring);
			for (String named : new String[] { "javax.inject.Named", "jakarta.inject.Named" }) {
				Class<? extends Annotation> annotation = annotation(named);
				if (annotation != null) {
					scanner.addIncludeFilter(new AnnotationTypeFilter(annotation));
				}
			}
			scanner.scan(Seed.list(packages).toArray(new String[0]));
		}
		for (Element module : modules) {
			if (module.getTagName().equals("component")) {
				String key = module.getAttribute("key");
				spring.registerBean(key.isEmpty() ? null : key, load(module.getAttribute("class")));
			}
		}
		spring.refresh();
	}

	protected void module(Plugin owner, Element module) throws Exception {
		String key = module.getAttribute("key");
		switch (module.getTagName()) {
			// a module-type's modules are made by the plug-in's module descriptor factory for the type
			case "plugin-info", "component", "component-import", "module-type" -> {
			}
			case "resource" -> resource(module);
			case "xwork" -> actions.add(module);
			case "xhtml-macro" -> ((MacroRegistry) Site.component("macroRegistry")).register(module.getAttribute("name"),
					(Macro) create(module.getAttribute("class")));
			case "servlet" -> servlets.add(mapped(module, "/plugins/servlet"));
			case "servlet-filter" -> filters.add(mapped(module, ""));
			case "path-converter" -> {
				pathConverters.add(mapped(module, "/display/"));
				pathConverters.sort(Comparator.comparingInt(Mapped::weight));
			}
			case "web-item", "web-section" -> webItem(module);
			case "web-resource" -> {
				for (Element resource : children(module, "resource")) {
					webResources.put(owner.getKey() + ":" + key + "/" + resource.getAttribute("name"), resource.getAttribute("location"));
				}
			}
			case "theme" -> {
				ThemeModuleDescriptor theme = new ThemeModuleDescriptor(owner, key, module.getAttribute("name"));
				for (Element resource : children(module, "resource")) {
					theme.addResourceDescriptor(new ResourceDescriptor(resource.getAttribute("name"),
							resource.getAttribute("location")));
				}
				owner.addModuleDescriptor(theme);
			}
			case "layout" -> {
				Element resource = first(module, "resource");
				layouts.add(new Layout(key, module.getAttribute("overrides"), resource == null ? null : resource.getAttribute("location")));
			}
			case "listener" -> publisher().register(create(module.getAttribute("class")));
			case "search-extractor" -> ((SearchManager) Site.component("searchManager"))
					.registerExtractor((Extractor2) create(module.getAttribute("class")));
			case "job-config" -> {
				Element job = first(module, "job");
				String jobKey = job == null ? "" : job.getAttribute("key");
				JobRunner runner = !jobKey.isEmpty() && spring.containsBean(jobKey) ? (JobRunner) spring.getBean(jobKey)
						: (JobRunner) create(job == null ? module.getAttribute("class") : job.getAttribute("class"));
				((SchedulerService) Site.component("schedulerService")).registerJobRunner(key, runner);
			}
			case "velocity-context-item" -> owner.addModuleDescriptor(new ContextItem(key, module.getAttribute("context-key"),
					create(module.getAttribute("class"))));
			case "lifecycle" -> lifecycle.add(Map.entry(number(module.getAttribute("sequence")),
					(LifecycleItem) create(module.getAttribute("class"))));
			case "upgrade-task" -> upgradeTasks.add((PluginUpgradeTask) create(module.getAttribute("class")));
			default -> {
				AbstractModuleDescriptor<?> descriptor = null;
				for (ListableModuleDescriptorFactory factory : beans(ListableModuleDescriptorFactory.class)) {
					descriptor = descriptor == null ? factory.getModuleDescriptor(module.getTagName()) : descriptor;
				}
				if (descriptor == null) {
					log.warning("Unknown module kind " + module.getTagName() + " (" + key + ") left out");
				} else {
					descriptor.init(owner, name -> module.hasAttribute(name) ? module.getAttribute(name) : null);
					owner.addModuleDescriptor(descriptor);
					descriptor.enabled();
				}
			}
		}
	}

	/** An i18n resource's properties become one of the host's message bundles. */
	protected void resource(Element resource) throws Exception {
		if ("i18n".equals(resource.getAttribute("type"))) {
			// Only the base properties file is read in this stub. Locale variants such as a _de
			// file are left out, unlike the host, which picks the bundle for the user's locale.
			try (InputStream in = loader.getResourceAsStream(resource.getAttribute("location").replace('.', '/') + ".properties")) {
				if (in != null) {
					Properties bundle = new Properties();
					bundle.load(in);
					((I18NBean) Site.component("i18NBean")).addBundle(bundle);
				}
			}
		}
	}

	protected Mapped mapped(Element module, String prefix) throws Exception {
		List<String> patterns = new ArrayList<>();
		for (Element pattern : children(module, "url-pattern")) {
			patterns.add(prefix + pattern.getTextContent().trim());
		}
		return new Mapped(module.getAttribute("key"), create(module.getAttribute("class")), patterns,
				number(module.getAttribute("weight")));
	}

	protected void webItem(Element module) throws Exception {
		Element label = first(module, "label");
		Element link = first(module, "link");
		String text = label == null ? module.getAttribute("name") : !label.getAttribute("key").isEmpty()
				? ((I18NBean) Site.component("i18NBean")).getText(label.getAttribute("key")) : label.getTextContent().trim();
		String section = module.getTagName().equals("web-section") ? module.getAttribute("location") : module.getAttribute("section");
		createConditions(module);
		webItems.add(new WebItem(module.getTagName(), module.getAttribute("key"), section,
				number(module.getAttribute("weight")), text, link == null ? null : link.getTextContent().trim(), module));
		webItems.sort(Comparator.comparing(WebItem::section).thenComparingInt(WebItem::weight));
	}

	protected void createConditions(Element parent) throws Exception {
		for (Element child : children(parent)) {
			if (child.getTagName().equals("condition")) {
				conditions.put(child, create(child.getAttribute("class")));
			} else if (child.getTagName().equals("conditions")) {
				createConditions(child);
			}
		}
	}

	/** Whether all the conditions of the item hold (a conditions element of type OR needs one). */
	public boolean holds(Element parent, Map<String, Object> context) {
		boolean any = "OR".equalsIgnoreCase(parent.getAttribute("type"));
		boolean found = false;
		for (Element child : children(parent)) {
			boolean result;
			if (child.getTagName().equals("condition")) {
				Boolean shown = shouldDisplay((BaseConfluenceCondition) conditions.get(child), context);
				result = shown != null && shown != "true".equals(child.getAttribute("invert"));
			} else if (child.getTagName().equals("conditions")) {
				result = holds(child, context);
			} else {
				continue;
			}
			if (any && result) {
				return true;
			}
			if (!any && !result) {
				return false;
			}
			found = true;
		}
		return !any || !found;
	}

	/** A condition's answer; null when it fails (logged), which hides its item whether inverted or not. */
	protected static Boolean shouldDisplay(BaseConfluenceCondition condition, Map<String, Object> context) {
		try {
			return condition.shouldDisplay(context);
		} catch (RuntimeException ex) {
			log.log(Level.WARNING, "Condition " + condition.getClass().getName() + " failed", ex);
			return null;
		}
	}

	/** A link with its Velocity references ($page.id, $space.key ...) filled from the context. */
	public String link(WebItem item, Map<String, Object> context) {
		return item.link() == null ? null : VelocityUtils.getRenderedContent(item.link(), context);
	}

	/** A plug-in class, made through the Spring context: injected constructor and setters by name. */
	public Object create(String className) throws Exception {
		AutowireCapableBeanFactory factory = spring.getAutowireCapableBeanFactory();
		Object instance = factory.createBean(load(className));
		factory.autowireBeanProperties(instance, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
		return instance;
	}

	public Class<?> load(String className) throws ClassNotFoundException {
		return Class.forName(className.trim(), true, loader);
	}

	protected <T> List<T> beans(Class<T> type) {
		List<T> found = new ArrayList<>();
		for (String name : spring.getBeanDefinitionNames()) {
			Object bean = spring.getBean(name);
			if (type.isInstance(bean)) {
				found.add(type.cast(bean));
			}
		}
		return found;
	}

	protected static boolean hasEventListenerMethods(Object bean) {
		for (Method method : bean.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventListener.class)) {
				return true;
			}
		}
		return false;
	}

	protected static EventPublisher publisher() {
		return Site.component("eventPublisher");
	}

	@SuppressWarnings("unchecked")
	protected Class<? extends Annotation> annotation(String name) {
		try {
			return (Class<? extends Annotation>) Class.forName(name, false, loader);
		} catch (ClassNotFoundException ex) {
			return null;
		}
	}

	/** A weight or sequence; 100 when none is given. */
	protected static int number(String value) {
		return value.isEmpty() ? 100 : Integer.parseInt(value.trim());
	}

	protected static String param(Element parent, String name) {
		for (Element param : parent == null ? List.<Element>of() : children(parent, "param")) {
			if (param.getAttribute("name").equals(name)) {
				return param.hasAttribute("value") ? param.getAttribute("value") : param.getTextContent().trim();
			}
		}
		return null;
	}

	static Element first(Element parent, String name) {
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	static List<Element> children(Element parent, String name) {
		return Seed.children(parent, name);
	}

	static List<Element> children(Element parent) {
		List<Element> found = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				found.add((Element) node);
			}
		}
		return found;
	}
}
