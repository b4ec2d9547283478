/* Stand-in for the Confluence host: the service that makes links to the add-on marketplace; the plug-in only holds it. */
package com.atlassian.upm.license.storage.lib;

public interface AtlassianMarketplaceUriFactory {
}
