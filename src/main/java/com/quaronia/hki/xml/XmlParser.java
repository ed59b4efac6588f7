/*
 * Turns a whole XML text into a tree of Element nodes with one pass over a string. parse first
 * reads the reader to its end, then walks from each '<' to the next one, and a stack of open
 * elements decides where new children and text go. parseStartTag fills one element and pushes it
 * unless it closes itself. decode expands entities in both text and attribute values. Errors of
 * structure come out as IOException.
 */
package com.quaronia.hki.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A small non-validating XML parser. Text is kept as child nodes, text made only of white space is
 * dropped, the five named entities and numeric references are decoded, and declarations, comments
 * and CDATA sections are understood. Tag names are taken as written, so they may start with a
 * digit; without case sensitivity they are lower-cased.
 */
public class XmlParser {
	/**
	 * Off by default, so unless setCaseSensitive(true) is called, tag and attribute names are
	 * lower-cased both when read and when end tags are matched.
	 */
	private boolean caseSensitive = false;

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	/**
	 * @return the root element, or null when the input holds none
	 * @throws IOException on malformed input
	 */
	public Element parse(Reader reader) throws IOException {
		// The whole input is buffered first; the scan below works on the finished string.
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[1024];
		int len;
		while ((len = reader.read(buffer)) != -1) {
			sb.append(buffer, 0, len);
		}
		String xml = sb.toString();

		Element root = null;
		Deque<Element> open = new ArrayDeque<Element>();
		int pos = 0;
		while (pos < xml.length()) {
			// With no further '<', the rest of the input is one run of text.
			int lt = xml.indexOf('<', pos);
			if (lt == -1) lt = xml.length();
			if (lt > pos) {
				String text = xml.substring(pos, lt);
				// Text that is only white space is dropped, but other text keeps its surrounding
				// white space, since the untrimmed text is what gets decoded.
				if (text.trim().length() > 0) {
					if (open.isEmpty()) throw new IOException("Text outside the root element");
					open.peek().addChild(Element.textNode(decode(text)));
				}
				pos = lt;
				continue;
			}
			// Order of tests matters: "<!--" and "<![CDATA[" must be checked before the generic
			// "<!" case, which skips to the first '>' and would otherwise cut them short.
			if (xml.startsWith("<?", pos)) {
				pos = skipPast(xml, pos, "?>");
			} else if (xml.startsWith("<!--", pos)) {
				pos = skipPast(xml, pos, "-->");
			} else if (xml.startsWith("<![CDATA[", pos)) {
				int end = xml.indexOf("]]>", pos);
				if (end == -1 || open.isEmpty()) throw new IOException("Bad CDATA section");
				// CDATA content is kept raw, without entity decoding; 9 is the length of
				// "<![CDATA[".
				open.peek().addChild(Element.textNode(xml.substring(pos + 9, end)));
				// Skips the three characters of "]]>".
				pos = end + 3;
			} else if (xml.startsWith("<!", pos)) {
				pos = skipPast(xml, pos, ">");
			} else if (xml.startsWith("</", pos)) {
				int end = xml.indexOf('>', pos);
				if (end == -1) throw new IOException("Unclosed end tag");
				String name = name(xml.substring(pos + 2, end).trim());
				// An end tag must match the innermost open element after case folding; when
				// case-insensitive, <A></a> is accepted.
				if (open.isEmpty() || !open.peek().getTagName().equals(name)) {
					throw new IOException("Unexpected end tag </" + name + ">");
				}
				open.pop();
				pos = end + 1;
			} else {
				// A second top-level start tag after the root has closed is rejected.
				if (open.isEmpty() && root != null) throw new IOException("More than one root element");
				Element element = new Element(null);
				pos = parseStartTag(xml, pos, open, element);
				// Only the first start tag becomes the root; a self-closing root such as <r/> is
				// returned with no children.
				if (root == null) root = element;
			}
		}
		// Any element still open at the end makes the input malformed.
		if (!open.isEmpty()) throw new IOException("Unclosed element <" + open.peek().getTagName() + ">");
		// Null when the input held only white space, declarations or comments.
		return root;
	}

	/**
	 * Reads one start tag into element and opens it unless it closes itself.
	 *
	 * @return the position after the tag
	 */
	private int parseStartTag(String xml, int pos, Deque<Element> open, Element element) throws IOException {
		// i starts just past '<'; the name runs until white space, '>' or '/'.
		int i = pos + 1;
		int start = i;
		while (i < xml.length() && !Character.isWhitespace(xml.charAt(i)) && xml.charAt(i) != '>' && xml.charAt(i) != '/') i++;
		// Rejects an empty name, as in "< a>" or "</>", and input that ends in the middle of a
		// name.
		if (i == start || i >= xml.length()) throw new IOException("Bad start tag");
		element.setTagName(name(xml.substring(start, i)));
		while (true) {
			while (i < xml.length() && Character.isWhitespace(xml.charAt(i))) i++;
			if (i >= xml.length()) throw new IOException("Unclosed start tag");
			char c = xml.charAt(i);
			// Stops at '>' or "/>"; anything else is read as the start of an attribute.
			if (c == '>' || xml.startsWith("/>", i)) break;
			// The attribute name is all text up to the next '=', trimmed, so a missing '=' throws.
			int eq = xml.indexOf('=', i);
			if (eq == -1) throw new IOException("Bad attribute");
			String attrName = name(xml.substring(i, eq).trim());
			int q = eq + 1;
			while (q < xml.length() && Character.isWhitespace(xml.charAt(q))) q++;
			if (q >= xml.length() || (xml.charAt(q) != '"' && xml.charAt(q) != '\'')) throw new IOException("Unquoted attribute " + attrName);
			// The closing quote must be the same character as the opening one, so 'a"b' holds a
			// double quote.
			int close = xml.indexOf(xml.charAt(q), q + 1);
			if (close == -1) throw new IOException("Unclosed attribute " + attrName);
			element.setAttribute(attrName, decode(xml.substring(q + 1, close)));
			i = close + 1;
		}
		// The element is attached to its parent before we know whether it closes itself, so empty
		// elements are children too.
		if (!open.isEmpty()) open.peek().addChild(element);
		if (xml.charAt(i) == '>') {
			// Only an element with content is opened; a self-closing one is never pushed.
			open.push(element);
			return i + 1;
		}
		// Steps past the two characters of "/>".
		return i + 2;
	}

	private String name(String name) {
		return caseSensitive ? name : name.toLowerCase();
	}

	private static int skipPast(String xml, int pos, String end) throws IOException {
		int i = xml.indexOf(end, pos);
		// The message quotes up to four characters of the construct that was left open.
		if (i == -1) throw new IOException("Unclosed " + xml.substring(pos, Math.min(pos + 4, xml.length())));
		return i + end.length();
	}

	private static String decode(String text) throws IOException {
		// Text without '&' is returned unchanged.
		if (text.indexOf('&') == -1) return text;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			// The ';' is searched for only at an '&'; plain characters are copied one by one.
			int semi = c == '&' ? text.indexOf(';', i) : -1;
			if (c != '&') {
				sb.append(c);
				i++;
				continue;
			}
			// An '&' with no ';' anywhere after it is an error.
			if (semi == -1) throw new IOException("Unterminated entity");
			String entity = text.substring(i + 1, semi);
			if (entity.equals("lt")) sb.append('<');
			else if (entity.equals("gt")) sb.append('>');
			else if (entity.equals("amp")) sb.append('&');
			else if (entity.equals("quot")) sb.append('"');
			else if (entity.equals("apos")) sb.append('\'');
			else if (entity.startsWith("#x")) sb.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
			else if (entity.startsWith("#")) sb.appendCodePoint(Integer.parseInt(entity.substring(1)));
			else throw new IOException("Unknown entity &" + entity + ";");
			i = semi + 1;
		}
		return sb.toString();
	}
}
