/*
 * Stand-in for the Confluence host: converts between storage format and the editor's HTML, in
 * which each macro is a div.wysiwyg-macro carrying its name and parameters in data- attributes
 * and holding its body.
 */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.renderer.RenderContext;

import host.StorageFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class FormatConverter {

	private static final String MACRO_CLASS = "wysiwyg-macro";

	/**
	 * The render context is not read in this stub, while Confluence converts links and macros for
	 * the page and space it names.
	 */
	public String convertToEditorFormat(String storage, RenderContext context) throws XhtmlException {
		Document document = StorageFormat.parse(storage);
		toEditor(document);
		return document.html();
	}

	private void toEditor(Element container) {
		for (Element child : new ArrayList<>(container.children())) {
			if (!StorageFormat.isMacro(child)) {
				toEditor(child);
				continue;
			}
			MacroDefinition macro = StorageFormat.toMacroDefinition(child);
			StringBuilder parameters = new StringBuilder();
			for (Map.Entry<String, String> parameter : new TreeMap<>(macro.getParameters()).entrySet()) {
				parameters.append(parameters.length() == 0 ? "" : "&").append(HtmlUtil.urlEncode(parameter.getKey()))
						.append('=').append(HtmlUtil.urlEncode(parameter.getValue()));
			}
			Element div = new Element("div").addClass(MACRO_CLASS).attr("data-macro-name", macro.getName())
					.attr("data-macro-parameters", parameters.toString())
					.attr("data-macro-schema-version", macro.getStorageVersion());
			if (macro.getDefaultParameterValue() != null) {
				div.attr("data-macro-default-parameter", macro.getDefaultParameterValue());
			}
			div.attr("data-macro-body-type", "NONE");
			for (Element part : child.children()) {
				if (part.tagName().equals(StorageFormat.PLAIN_TEXT_BODY)) {
					div.attr("data-macro-body-type", "PLAIN_TEXT").appendElement("pre").text(part.wholeText());
				} else if (part.tagName().equals(StorageFormat.RICH_TEXT_BODY)) {
					toEditor(part);
					div.attr("data-macro-body-type", "RICH_TEXT").appendChildren(new ArrayList<>(part.childNodes()));
				}
			}
			child.replaceWith(div);
		}
	}

	public String convertToStorageFormat(String editorFormat, RenderContext context) throws XhtmlException {
		Document document = StorageFormat.parse(editorFormat);
		toStorage(document);
		return document.html();
	}

	private void toStorage(Element container) {
		for (Element child : new ArrayList<>(container.children())) {
			toStorage(child);
			if (!child.tagName().equals("div") || !child.hasClass(MACRO_CLASS)) {
				continue;
			}
			MacroDefinition macro = new MacroDefinition();
			macro.setName(child.attr("data-macro-name"));
			macro.setStorageVersion(child.attr("data-macro-schema-version"));
			if (child.hasAttr("data-macro-default-parameter")) {
				macro.setDefaultParameterValue(child.attr("data-macro-default-parameter"));
			}
			Map<String, String> parameters = new HashMap<>();
			for (String pair : child.attr("data-macro-parameters").split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					parameters.put(HtmlUtil.urlDecode(pair.substring(0, equals)), HtmlUtil.urlDecode(pair.substring(equals + 1)));
				}
			}
			macro.setParameters(parameters);
			String bodyType = child.attr("data-macro-body-type");
			if (bodyType.equals("PLAIN_TEXT")) {
				Element pre = child.getElementsByTag("pre").first();
				macro.setBody(new PlainTextMacroBody(pre == null ? child.wholeText() : pre.wholeText()));
			} else if (bodyType.equals("RICH_TEXT")) {
				macro.setBody(new RichTextMacroBody(child.html()));
			}
			for (Node node : new ArrayList<>(StorageFormat.parse(StorageFormat.toStorage(macro)).childNodes())) {
				child.before(node);
			}
			child.remove();
		}
	}
}
