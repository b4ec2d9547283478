/* Stand-in for the Confluence host: reads, rewrites and writes the macros of storage-format content. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.renderer.WikiRenderException;

import host.StorageFormat;
import host.WikiMarkup;

public class XhtmlContent {

	public String convertMacroDefinitionToStorage(MacroDefinition macro, ConversionContext context) throws XhtmlException {
		if (macro == null || macro.getName() == null || macro.getName().isBlank()) {
			throw new XhtmlException("A macro without a name has no storage format: " + macro);
		}
		return StorageFormat.toStorage(macro);
	}

	/** Each macro, inner macros first, gives way to the replacer's storage format. */
	public String replaceMacroDefinitionsWithString(String storage, ConversionContext context,
			MacroDefinitionReplacer replacer) throws XhtmlException {
		return StorageFormat.replaceMacros(storage, replacer);
	}

	/** Each macro, inner macros first, gives way to the storage format of the updater's macro. */
	public String updateMacroDefinitions(String storage, ConversionContext context, MacroDefinitionUpdater updater)
			throws XhtmlException {
		return StorageFormat.replaceMacros(storage, macro -> convertMacroDefinitionToStorage(updater.update(macro), context));
	}

	public String convertWikiToStorage(String wiki, ConversionContext context) {
		return WikiMarkup.toStorage(wiki);
	}

	/**
	 * A copy of the content whose wiki-markup body is turned into storage format; a body that is
	 * storage format already is kept. The content itself is left as it is.
	 */
	public ContentEntityObject convertWikiBodyToStorage(ContentEntityObject content) {
		ContentEntityObject copy;
		try {
			copy = content.getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new WikiRenderException("Cannot copy " + content, ex);
		}
		copy.setId(content.getId());
		copy.setTitle(content.getTitle());
		copy.setVersion(content.getVersion());
		copy.setCreator(content.getCreator());
		copy.setCreationDate(content.getCreationDate());
		if (content instanceof SpaceContentEntityObject) {
			((SpaceContentEntityObject) copy).setSpace(((SpaceContentEntityObject) content).getSpace());
		}
		String body = content.getBodyAsString();
		copy.setBodyAsString(body.trim().startsWith("<") ? body : WikiMarkup.toStorage(body));
		return copy;
	}
}
