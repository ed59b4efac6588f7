/*
 * Holds one device's identity, versions and optional lists as a reply parsed them, and renders
 * them as one JSON object for the JS side. The scalar fields are always put. The four lists are
 * added as JSON arrays through Utils.toJsonArray, and only those that are non-null appear. Nothing
 * can be changed after construction, and only toJSON reads the fields.
 */
package com.quaronia.hki.model;

import com.quaronia.hki.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device behind a controller. Replies fill only some fields; the lists a reply does not carry
 * are null and left out of the JSON.
 */
public class Device implements Jsonable {
	private String id;
	private String type;
	private String prod;
	private String desc;
	private String versionFW;
	private String versionHW;
	private String serialNr;
	private List<Property> services;
	private List<Property> properties;
	private List<Property> configs;
	private List<Schedule> schedules;

	public Device(String id, String type, String prod, String desc, String versionFW, String versionHW, String serialNr,
			List<Property> services, List<Property> properties, List<Schedule> schedules) {
		// Delegates with configs null, so devices built this way never have a "configs" key.
		this(id, type, prod, desc, versionFW, versionHW, serialNr, services, properties, null, schedules);
	}

	public Device(String id, String type, String prod, String desc, String versionFW, String versionHW, String serialNr,
			List<Property> services, List<Property> properties, List<Property> configs, List<Schedule> schedules) {
		this.id = id;
		this.type = type;
		this.prod = prod;
		this.desc = desc;
		this.versionFW = versionFW;
		this.versionHW = versionHW;
		this.serialNr = serialNr;
		this.services = services;
		this.properties = properties;
		this.configs = configs;
		this.schedules = schedules;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		// JSONObject.put with a null value removes the key, so a null scalar field is absent from
		// the JSON rather than written as null.
		json.put("id", id);
		json.put("type", type);
		json.put("prod", prod);
		json.put("desc", desc);
		json.put("versionFW", versionFW);
		json.put("versionHW", versionHW);
		json.put("serialNr", serialNr);
		// A null list means the reply did not carry it; only non-null lists become arrays.
		if (services != null) json.put("services", Utils.toJsonArray(services));
		if (properties != null) json.put("properties", Utils.toJsonArray(properties));
		if (configs != null) json.put("configs", Utils.toJsonArray(configs));
		if (schedules != null) json.put("schedules", Utils.toJsonArray(schedules));
		return json;
	}
}
