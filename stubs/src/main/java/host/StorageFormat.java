/*
 * Stand-in for the Confluence host: reads and writes storage format (XHTML with ac: and ri:
 * elements) with jsoup, and turns each ac:structured-macro into a MacroDefinition and back.
 */
package host;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.macro.browser.MacroParameterTypeParser;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;

/**
 * Reads storage markup with jsoup's XML parser, after closing unclosed HTML empty elements, and
 * maps each ac:structured-macro or ac:macro element to a MacroDefinition. It writes a
 * MacroDefinition back as an ac:structured-macro whose parameters are sorted by name.
 * replaceMacros walks the tree and handles macros inside rich-text bodies before their outer
 * macro. It then splices the replacer's parsed output in place of each macro element.
 */
public class StorageFormat {

	public static final String MACRO = "ac:structured-macro";
	public static final String LEGACY_MACRO = "ac:macro";
	public static final String PARAMETER = "ac:parameter";
	public static final String RICH_TEXT_BODY = "ac:rich-text-body";
	public static final String PLAIN_TEXT_BODY = "ac:plain-text-body";

	/** HTML's empty elements written without their closing slash, which an XML parser would leave open. */
	private static final Pattern OPEN_EMPTY_ELEMENT = Pattern.compile(
			"<(br|hr|img|col|input|wbr|area|source|meta|link)\\b([^<>]*?)(?<!/)>", Pattern.CASE_INSENSITIVE);

	/** Never fails: markup that is not well formed is read as far as it goes. */
	public static Document parse(String storage) {
		String xhtml = OPEN_EMPTY_ELEMENT.matcher(storage == null ? "" : storage).replaceAll("<$1$2 />");
		Document document = Jsoup.parse(xhtml, "", Parser.xmlParser());
		document.outputSettings().prettyPrint(false).escapeMode(Entities.EscapeMode.xhtml);
		return document;
	}

	public static boolean isMacro(Element element) {
		return element.tagName().equals(MACRO) || element.tagName().equals(LEGACY_MACRO);
	}

	public static MacroDefinition toMacroDefinition(Element element) {
		MacroDefinition macro = new MacroDefinition();
		macro.setName(element.attr("ac:name"));
		if (element.hasAttr("ac:schema-version")) {
			macro.setStorageVersion(element.attr("ac:schema-version"));
		}
		Map<String, String> parameters = new HashMap<>();
		for (Element child : element.children()) {
			if (child.tagName().equals(PARAMETER)) {
				String value = child.children().isEmpty() ? child.wholeText() : child.html();
				if (child.attr("ac:name").isEmpty()) {
					macro.setDefaultParameterValue(value);
				} else {
					parameters.put(child.attr("ac:name"), value);
				}
			} else if (child.tagName().equals(RICH_TEXT_BODY)) {
				macro.setBody(new RichTextMacroBody(child.html()));
			} else if (child.tagName().equals(PLAIN_TEXT_BODY)) {
				macro.setBody(new PlainTextMacroBody(child.wholeText()));
			}
		}
		macro.setParameters(parameters);
		macro.setTypedParameters(new MacroParameterTypeParser().parseMacroParameters(macro.getName(), parameters, null));
		return macro;
	}

	/** Parameters in name order, so that the same macro always gives the same text. */
	public static String toStorage(MacroDefinition macro) {
		StringBuilder out = new StringBuilder("<" + MACRO + " ac:name=\"").append(HtmlUtil.htmlEncode(macro.getName()))
				.append("\" ac:schema-version=\"")
				.append(HtmlUtil.htmlEncode(macro.getStorageVersion() == null ? MacroDefinition.DEFAULT_STORAGE_VERSION
						: macro.getStorageVersion()))
				.append("\">");
		if (macro.getDefaultParameterValue() != null) {
			appendParameter(out, "", macro.getDefaultParameterValue());
		}
		for (Map.Entry<String, String> parameter : new TreeMap<>(macro.getParameters()).entrySet()) {
			if (parameter.getValue() != null) {
				appendParameter(out, parameter.getKey(), parameter.getValue());
			}
		}
		if (macro.getBody() instanceof PlainTextMacroBody) {
			out.append("<" + PLAIN_TEXT_BODY + "><![CDATA[")
					.append(macro.getBodyText().replace("]]>", "]]]]><![CDATA[>"))
					.append("]]></" + PLAIN_TEXT_BODY + ">");
		} else if (macro.getBody() != null) {
			out.append("<" + RICH_TEXT_BODY + ">").append(macro.getBodyText()).append("</" + RICH_TEXT_BODY + ">");
		}
		return out.append("</" + MACRO + ">").toString();
	}

	private static void appendParameter(StringBuilder out, String name, String value) {
		out.append("<" + PARAMETER + " ac:name=\"").append(HtmlUtil.htmlEncode(name)).append("\">")
				.append(HtmlUtil.htmlEncode(value)).append("</" + PARAMETER + ">");
	}

	/**
	 * Puts the replacer's text in place of every macro, the macros inside a rich-text body first,
	 * so that each macro the replacer sees already holds the replaced inner macros.
	 */
	public static String replaceMacros(String storage, MacroDefinitionReplacer replacer) throws XhtmlException {
		Document document = parse(storage);
		replaceMacros(document, replacer);
		return document.html();
	}

	private static void replaceMacros(Element container, MacroDefinitionReplacer replacer) throws XhtmlException {
		for (Element child : new ArrayList<>(container.children())) {
			if (isMacro(child)) {
				for (Element part : child.children()) {
					if (part.tagName().equals(RICH_TEXT_BODY)) {
						replaceMacros(part, replacer);
					}
				}
				replaceWith(child, replacer.replace(toMacroDefinition(child)));
			} else {
				replaceMacros(child, replacer);
			}
		}
	}

	private static void replaceWith(Element element, String storage) {
		List<Node> nodes = new ArrayList<>(parse(storage).childNodes());
		for (Node node : nodes) {
			element.before(node);
		}
		element.remove();
	}
}
