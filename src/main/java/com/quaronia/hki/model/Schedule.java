/*
 * Keeps one schedule entry's attributes as unparsed text and renders them as a flat JSON object.
 */
package com.quaronia.hki.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A scheduled service of a device, with its attributes as the reply gives them.
 */
public class Schedule implements Jsonable {
	private String id;
	private String type;
	private String action;
	private String time;
	private String repeat;
	private String status;

	public Schedule(String id, String type, String action, String time, String repeat, String status) {
		this.id = id;
		this.type = type;
		this.action = action;
		this.time = time;
		this.repeat = repeat;
		this.status = status;
	}

	/**
	 * The time and repeat values are copied as text without interpretation; null fields drop their
	 * keys.
	 */
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("type", type);
		json.put("action", action);
		json.put("time", time);
		json.put("repeat", repeat);
		json.put("status", status);
		return json;
	}
}
