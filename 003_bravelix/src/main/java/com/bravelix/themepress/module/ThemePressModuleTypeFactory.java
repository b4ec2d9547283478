/*
 * Registers ThemePressModuleDescriptor as the handler for "theme-press-plugin" elements in plugin
 * XML, so each such element produces one descriptor.
 */
package com.bravelix.themepress.module;

import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.osgi.external.ListableModuleDescriptorFactory;
import com.atlassian.plugin.osgi.external.SingleModuleDescriptorFactory;
import com.atlassian.plugin.spring.scanner.annotation.export.ModuleType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ModuleType(ListableModuleDescriptorFactory.class)
@Component
public class ThemePressModuleTypeFactory
	extends SingleModuleDescriptorFactory<ThemePressModuleDescriptor> {

	@Autowired
	public ThemePressModuleTypeFactory(HostContainer hostContainer) {
		// The element name given here must match the module element tag used in plugin XML.
		super(hostContainer, "theme-press-plugin",
			ThemePressModuleDescriptor.class);
	}
}
