/*
 * Stand-in for the Confluence host: the store of a plug-in's licence key. This host keeps no
 * licence: a key given to it is not kept, no key validates, and every read answers "no licence".
 */
package com.atlassian.upm.license.storage.lib;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public final class ThirdPartyPluginLicenseStorageManager {

	public Option<PluginLicense> getLicense() throws PluginLicenseStoragePluginUnresolvedException {
		return Option.none();
	}

	public Option<String> getRawLicense() throws PluginLicenseStoragePluginUnresolvedException {
		return Option.none();
	}

	public Option<PluginLicense> validateLicense(String rawLicense) throws PluginLicenseStoragePluginUnresolvedException {
		return Option.none();
	}

	/** Keeps nothing: a key never becomes a licence here. */
	public void setRawLicense(String rawLicense) throws PluginLicenseStoragePluginUnresolvedException {
	}

	public void removeRawLicense() throws PluginLicenseStoragePluginUnresolvedException {
	}
}
