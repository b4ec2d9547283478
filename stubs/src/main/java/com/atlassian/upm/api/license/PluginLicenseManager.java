/* Stand-in for the Confluence host: the licence of the calling plug-in. This host holds none, ever. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public final class PluginLicenseManager {

	/** Always absent: no key, setting or date gives a licence. */
	public Option<PluginLicense> getLicense() {
		return Option.none();
	}
}
