/*
 * Carries one bridge input or output as text fields and renders them as a flat JSON object; only
 * the id is readable from outside.
 */
package com.quaronia.hki.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An input or output of a bridge, as listed by its info reply.
 */
public class DeviceBridge implements Jsonable {
	private String id;
	private String type;
	private String status;
	private String function;
	private String desc;
	private String automat;

	public DeviceBridge(String id, String type, String status, String function, String desc, String automat) {
		this.id = id;
		this.type = type;
		this.status = status;
		this.function = function;
		this.desc = desc;
		this.automat = automat;
	}

	/**
	 * The only accessor, so callers can match an entry by id.
	 */
	public String getId() {
		return id;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		// Fields that are null drop out of the JSON, because put with null removes the key.
		json.put("id", id);
		json.put("type", type);
		json.put("status", status);
		json.put("function", function);
		json.put("desc", desc);
		json.put("automat", automat);
		return json;
	}
}
