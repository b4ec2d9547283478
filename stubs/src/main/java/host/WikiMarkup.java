/*
 * Stand-in for the Confluence host: turns wiki markup into storage format. It knows headings
 * (h1. to h6.), *bold*, _italic_, bulleted (*) and numbered (#) lists, paragraphs and line breaks,
 * and macros: {name:default|key=value} alone, or with a body up to the next {name}.
 */
package host;

import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WikiMarkup {

	private static final Pattern MACRO_TAG = Pattern.compile("\\{([A-Za-z][\\w-]*)(?::([^{}]*))?\\}");
	private static final Pattern HEADING = Pattern.compile("h([1-6])\\.\\s+(.*)");
	private static final Pattern LIST_ITEM = Pattern.compile("([*#]+)\\s+(.*)");
	private static final Pattern PLACEHOLDER = Pattern.compile("\uE000(\\d+)\uE000");
	/** Macros whose body is text as written, not markup. */
	private static final Set<String> PLAIN_TEXT_MACROS = Set.of("code", "noformat");

	/** A macro tag and, once its closing tag is found, its body. */
	private static class Tag {
		final String name;
		final String parameters;
		final List<Object> content = new ArrayList<>();
		boolean closed;

		Tag(String name, String parameters) {
			this.name = name;
			this.parameters = parameters;
		}
	}

	/**
	 * Other wiki markup that Confluence converts, such as links in [ ], tables with | and
	 * -strike-, stays here as escaped plain text.
	 */
	public static String toStorage(String markup) {
		String wiki = markup == null ? "" : markup.replace("\r\n", "\n");
		Tag root = new Tag(null, null);
		List<Tag> open = new ArrayList<>();
		open.add(root);
		Matcher matcher = MACRO_TAG.matcher(wiki);
		int last = 0;
		while (matcher.find()) {
			open.get(open.size() - 1).content.add(wiki.substring(last, matcher.start()));
			last = matcher.end();
			int opener = matcher.group(2) == null ? indexOfOpen(open, matcher.group(1)) : -1;
			if (opener > 0) {
				// tags opened after this one's opener had no closing tag: they stand alone
				while (open.size() - 1 > opener) {
					flatten(open);
				}
				Tag tag = open.remove(opener);
				tag.closed = true;
			} else {
				Tag tag = new Tag(matcher.group(1), matcher.group(2));
				open.get(open.size() - 1).content.add(tag);
				open.add(tag);
			}
		}
		open.get(open.size() - 1).content.add(wiki.substring(last));
		while (open.size() > 1) {
			flatten(open);
		}
		return blocks(root.content);
	}

	private static int indexOfOpen(List<Tag> open, String name) {
		for (int i = open.size() - 1; i > 0; i--) {
			if (open.get(i).name.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** The innermost open tag has no body: what followed it goes back to its parent. */
	private static void flatten(List<Tag> open) {
		Tag tag = open.remove(open.size() - 1);
		Tag parent = open.get(open.size() - 1);
		parent.content.addAll(tag.content);
		tag.content.clear();
	}

	/** Text with each macro standing in as a placeholder, then converted line by line. */
	private static String blocks(List<Object> content) {
		StringBuilder text = new StringBuilder();
		List<String> macros = new ArrayList<>();
		for (Object part : content) {
			if (part instanceof Tag) {
				text.append('\uE000').append(macros.size()).append('\uE000');
				macros.add(StorageFormat.toStorage(toMacro((Tag) part)));
			} else {
				text.append(part);
			}
		}
		Matcher matcher = PLACEHOLDER.matcher(lines(text.toString()));
		StringBuilder out = new StringBuilder();
		while (matcher.find()) {
			matcher.appendReplacement(out, Matcher.quoteReplacement(macros.get(Integer.parseInt(matcher.group(1)))));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	private static MacroDefinition toMacro(Tag tag) {
		MacroDefinition macro = new MacroDefinition();
		macro.setName(tag.name);
		Map<String, String> parameters = new HashMap<>();
		if (tag.parameters != null) {
			for (String parameter : tag.parameters.split("\\|")) {
				int equals = parameter.indexOf('=');
				if (equals < 0) {
					macro.setDefaultParameterValue(parameter.trim());
				} else {
					parameters.put(parameter.substring(0, equals).trim(), parameter.substring(equals + 1).trim());
				}
			}
		}
		macro.setParameters(parameters);
		macro.setTypedParameters(new HashMap<>(parameters));
		if (tag.closed) {
			if (PLAIN_TEXT_MACROS.contains(tag.name)) {
				StringBuilder body = new StringBuilder();
				tag.content.forEach(body::append);
				macro.setBody(new PlainTextMacroBody(body.toString().replaceAll("^\n|\n$", "")));
			} else {
				macro.setBody(new RichTextMacroBody(blocks(tag.content)));
			}
		}
		return macro;
	}

	private static String lines(String text) {
		StringBuilder out = new StringBuilder();
		List<String> paragraph = new ArrayList<>();
		String lists = "";
		for (String line : text.split("\n", -1)) {
			String trimmed = line.trim();
			Matcher heading = HEADING.matcher(trimmed);
			Matcher item = LIST_ITEM.matcher(trimmed);
			boolean isItem = item.matches();
			boolean isMacro = PLACEHOLDER.matcher(trimmed).matches();
			if (trimmed.isEmpty() || heading.matches() || isItem || isMacro) {
				paragraph(paragraph, out);
			}
			if (isItem) {
				String kinds = item.group(1);
				lists = listsTo(lists, kinds, out);
				out.append("<li>").append(inline(item.group(2))).append("</li>");
				continue;
			}
			lists = listsTo(lists, "", out);
			if (isMacro) {
				// a macro alone on its line is a block of its own
				out.append(trimmed);
			} else if (heading.matches()) {
				out.append("<h").append(heading.group(1)).append('>').append(inline(heading.group(2))).append("</h")
						.append(heading.group(1)).append('>');
			} else if (!trimmed.isEmpty()) {
				paragraph.add(inline(trimmed));
			}
		}
		paragraph(paragraph, out);
		listsTo(lists, "", out);
		return out.toString();
	}

	private static void paragraph(List<String> lines, StringBuilder out) {
		if (!lines.isEmpty()) {
			out.append("<p>").append(String.join("<br />", lines)).append("</p>");
			lines.clear();
		}
	}

	/** Closes and opens ul / ol elements so that the open lists match the item's marks (e.g. "*#"). */
	private static String listsTo(String open, String wanted, StringBuilder out) {
		int common = 0;
		while (common < open.length() && common < wanted.length() && open.charAt(common) == wanted.charAt(common)) {
			common++;
		}
		for (int i = open.length() - 1; i >= common; i--) {
			out.append(open.charAt(i) == '#' ? "</ol>" : "</ul>").append(i > 0 ? "</li>" : "");
		}
		for (int i = common; i < wanted.length(); i++) {
			// a nested list goes inside the item before it
			if (i > 0 && out.toString().endsWith("</li>")) {
				out.setLength(out.length() - "</li>".length());
			} else if (i > 0) {
				out.append("<li>");
			}
			out.append(wanted.charAt(i) == '#' ? "<ol>" : "<ul>");
		}
		return wanted;
	}

	private static String inline(String text) {
		String html = HtmlUtil.htmlEncode(text);
		html = html.replaceAll("(?<![\\w*])\\*(?=\\S)([^*]*?\\S)\\*(?![\\w*])", "<strong>$1</strong>");
		return html.replaceAll("(?<![\\w_])_(?=\\S)([^_]*?\\S)_(?![\\w_])", "<em>$1</em>");
	}
}
