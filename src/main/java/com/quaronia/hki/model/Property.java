package com.quaronia.hki.model;

import com.quaronia.hki.xml.Element;
import com.quaronia.hki.xml.XmlUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A name/value pair. Built from an element, the name is its tag name and the value its text, or
 * its value attribute when it has no text (settings are written as {@code <Name value="..."/>}).
 */
public class Property implements Jsonable {
	private String name;
	private String value;

	public Property(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public Property(Element element) {
		this.name = element.getTagName();
		this.value = element.getNumChildren() > 0 ? XmlUtils.getTagValue(element) : element.getAttribute("value");
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("value", value);
		return json;
	}
}
