package com.quaronia.hki.xml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A node of a parsed document: an element with a tag name, attributes and children, or a text
 * node, which has only text.
 */
public class Element {
	private String tagName;
	private String text;
	private Map<String, String> attributes = new LinkedHashMap<String, String>();
	private Vector<Element> children = new Vector<Element>();

	Element(String tagName) {
		this.tagName = tagName;
	}

	void setTagName(String tagName) {
		this.tagName = tagName;
	}

	static Element textNode(String text) {
		Element node = new Element(null);
		node.text = text;
		return node;
	}

	void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	void addChild(Element child) {
		children.add(child);
	}

	/**
	 * Null for a text node.
	 */
	public String getTagName() {
		return tagName;
	}

	/**
	 * Null when the element has no such attribute.
	 */
	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * The text of a text node; null for an element.
	 */
	public String getText() {
		return text;
	}

	public int getNumChildren() {
		return children.size();
	}

	/**
	 * Null past the last child.
	 */
	public Element getChildAt(int index) {
		return index >= 0 && index < children.size() ? children.get(index) : null;
	}

	public Element getFirstChildByTagName(String name) {
		for (Element child : children) {
			if (name.equals(child.tagName)) {
				return child;
			}
		}
		return null;
	}

	public Vector<Element> getChildrenByTagName(String name) {
		Vector<Element> result = new Vector<Element>();
		for (Element child : children) {
			if (name.equals(child.tagName)) {
				result.add(child);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		if (tagName == null) {
			return XmlUtils.escapeXML(text);
		}
		StringBuilder sb = new StringBuilder("<").append(tagName);
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			sb.append(' ').append(attribute.getKey()).append("=\"").append(XmlUtils.escapeXML(attribute.getValue())).append('"');
		}
		if (children.isEmpty()) {
			return sb.append("/>").toString();
		}
		sb.append('>');
		for (Element child : children) {
			sb.append(child);
		}
		return sb.append("</").append(tagName).append('>').toString();
	}
}
