/*
 * Stand-in for the Confluence host: renders storage format to the HTML of a page view. Each
 * ac:structured-macro runs the macro registered under its name, the macros in its rich-text body
 * first; links and images of pages and attachments become plain links and images; a task list
 * becomes a list of its tasks, each with a check box that shows whether it is complete.
 */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.renderer.RenderContext;

import host.MacroRegistry;
import host.StorageFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class Renderer {

	private static final Set<String> EMPTY_ELEMENTS = Set.of("br", "hr", "img", "col", "input", "wbr", "area",
			"source", "meta", "link");

	private final MacroRegistry macros;
	private final PageManager pageManager;

	public Renderer(MacroRegistry macros, PageManager pageManager) {
		this.macros = macros;
		this.pageManager = pageManager;
	}

	/** The content's body, rendered for the content itself. */
	public String render(ContentEntityObject content) {
		return content == null ? "" : render(content.getBodyAsString(), new DefaultConversionContext(new RenderContext(content)));
	}

	public String render(String storage, ConversionContext context) {
		StringBuilder out = new StringBuilder();
		renderChildren(StorageFormat.parse(storage), context, out);
		return out.toString();
	}

	private void renderChildren(Element container, ConversionContext context, StringBuilder out) {
		for (Node node : container.childNodes()) {
			if (node instanceof TextNode) {
				out.append(HtmlUtil.htmlEncode(((TextNode) node).getWholeText()));
			} else if (node instanceof Element) {
				renderElement((Element) node, context, out);
			}
		}
	}

	private void renderElement(Element element, ConversionContext context, StringBuilder out) {
		String tag = element.tagName();
		if (StorageFormat.isMacro(element)) {
			out.append(renderMacro(element, context));
		} else if (tag.equals("ac:link")) {
			renderLink(element, context, out);
		} else if (tag.equals("ac:image")) {
			renderImage(element, context, out);
		} else if (tag.equals("ac:task-list")) {
			out.append("<ul class=\"task-list\">");
			renderChildren(element, context, out);
			out.append("</ul>");
		} else if (tag.equals("ac:task")) {
			Element status = element.getElementsByTag("ac:task-status").first();
			Element body = element.getElementsByTag("ac:task-body").first();
			out.append("<li><input type=\"checkbox\" disabled=\"disabled\"")
					.append(status != null && status.text().trim().equals("complete") ? " checked=\"checked\"" : "").append(" /> ");
			if (body != null) {
				renderChildren(body, context, out);
			}
			out.append("</li>");
		} else if (tag.startsWith("ri:") || tag.equals(StorageFormat.PARAMETER)) {
			// resource identifiers and stray parameters show nothing on their own
		} else if (tag.startsWith("ac:")) {
			renderChildren(element, context, out);
		} else {
			out.append('<').append(tag);
			for (Attribute attribute : element.attributes()) {
				out.append(' ').append(attribute.getKey()).append("=\"").append(HtmlUtil.htmlEncode(attribute.getValue())).append('"');
			}
			if (tag.matches("h[1-6]") && !element.hasAttr("id") && context.getEntity() != null) {
				out.append(" id=\"").append(HtmlUtil.htmlEncode(anchor(context.getEntity().getTitle()) + "-" + anchor(element.text()))).append('"');
			}
			if (EMPTY_ELEMENTS.contains(tag)) {
				out.append(" />");
			} else {
				out.append('>');
				renderChildren(element, context, out);
				out.append("</").append(tag).append('>');
			}
		}
	}

	/** The id a heading gets: its text without white space. */
	private static String anchor(String text) {
		return text == null ? "" : text.replaceAll("\\s", "");
	}

	private String renderMacro(Element element, ConversionContext context) {
		MacroDefinition definition = StorageFormat.toMacroDefinition(element);
		Macro macro = macros.getMacro(definition.getName());
		if (macro == null) {
			return "<span class=\"error\">Unknown macro: {" + HtmlUtil.htmlEncode(definition.getName()) + "}</span>";
		}
		String body = null;
		for (Element part : element.children()) {
			if (part.tagName().equals(StorageFormat.PLAIN_TEXT_BODY)) {
				body = part.wholeText();
			} else if (part.tagName().equals(StorageFormat.RICH_TEXT_BODY)) {
				if (macro.getBodyType() == Macro.BodyType.PLAIN_TEXT || wantsStorage(macro)) {
					body = part.html();
				} else {
					StringBuilder rendered = new StringBuilder();
					renderChildren(part, context, rendered);
					body = rendered.toString();
				}
			}
		}
		Map<String, String> parameters = new HashMap<>(definition.getParameters());
		if (definition.getDefaultParameterValue() != null) {
			parameters.put("", definition.getDefaultParameterValue());
		}
		try {
			String result = macro.execute(parameters, body, context);
			return result == null ? "" : result;
		} catch (MacroExecutionException | RuntimeException ex) {
			return "<div class=\"error\"><span class=\"error\">Error rendering macro '"
					+ HtmlUtil.htmlEncode(definition.getName()) + "'</span>: " + HtmlUtil.htmlEncode(ex.getMessage()) + "</div>";
		}
	}

	/** A macro whose execute asks for storage format gets its rich-text body as written. */
	private static boolean wantsStorage(Macro macro) {
		try {
			RequiresFormat format = macro.getClass()
					.getMethod("execute", Map.class, String.class, ConversionContext.class)
					.getAnnotation(RequiresFormat.class);
			return format != null && format.value() == Format.Storage;
		} catch (NoSuchMethodException ex) {
			return false;
		}
	}

	private void renderLink(Element link, ConversionContext context, StringBuilder out) {
		Element target = link.children().stream().filter(e -> e.tagName().startsWith("ri:")).findFirst().orElse(null);
		String label = target == null ? "" : target.hasAttr("ri:filename") ? target.attr("ri:filename") : target.attr("ri:content-title");
		String href = target == null ? "" : href(target, context);
		if (link.hasAttr("ac:anchor")) {
			href += "#" + link.attr("ac:anchor");
			label = label.isEmpty() ? link.attr("ac:anchor") : label;
		}
		out.append("<a href=\"").append(HtmlUtil.htmlEncode(href)).append("\">");
		Element plainBody = link.getElementsByTag("ac:plain-text-link-body").first();
		Element richBody = link.getElementsByTag("ac:link-body").first();
		if (richBody != null) {
			renderChildren(richBody, context, out);
		} else {
			out.append(HtmlUtil.htmlEncode(plainBody != null ? plainBody.wholeText() : label.isEmpty() ? href : label));
		}
		out.append("</a>");
	}

	private void renderImage(Element image, ConversionContext context, StringBuilder out) {
		Element target = image.children().stream().filter(e -> e.tagName().startsWith("ri:")).findFirst().orElse(null);
		out.append("<img src=\"").append(HtmlUtil.htmlEncode(target == null ? "" : href(target, context))).append('"');
		for (String attribute : new String[] { "width", "height", "alt", "title", "class" }) {
			if (image.hasAttr("ac:" + attribute)) {
				out.append(' ').append(attribute).append("=\"").append(HtmlUtil.htmlEncode(image.attr("ac:" + attribute))).append('"');
			}
		}
		out.append(" />");
	}

	/** Where a resource identifier points: a page, an attachment of a page, or a URL. */
	private String href(Element target, ConversionContext context) {
		switch (target.tagName()) {
			case "ri:url":
				return target.attr("ri:value");
			case "ri:page":
			case "ri:blog-post":
				String spaceKey = target.hasAttr("ri:space-key") ? target.attr("ri:space-key") : context.getSpaceKey();
				Page page = pageManager.getPage(spaceKey, target.attr("ri:content-title"));
				return page != null ? page.getUrlPath()
						: "/display/" + HtmlUtil.urlEncode(spaceKey) + "/" + HtmlUtil.urlEncode(target.attr("ri:content-title"));
			case "ri:attachment":
				ContentEntityObject owner = context.getEntity();
				Element ownerPage = target.getElementsByTag("ri:page").first();
				if (ownerPage != null) {
					String ownerSpace = ownerPage.hasAttr("ri:space-key") ? ownerPage.attr("ri:space-key") : context.getSpaceKey();
					owner = pageManager.getPage(ownerSpace, ownerPage.attr("ri:content-title"));
				}
				Attachment attachment = new Attachment();
				attachment.setFileName(target.attr("ri:filename"));
				attachment.setContainer(owner);
				return attachment.getDownloadPath();
			default:
				return "";
		}
	}
}
