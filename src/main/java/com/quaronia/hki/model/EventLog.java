/*
 * Keeps one log entry and renders it as JSON, with the time turned into ISO 8601 text through
 * Utils.formatISO8601Timestamp.
 */
package com.quaronia.hki.model;

import com.quaronia.hki.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a controller's log; deviceId is null for interface events.
 */
public class EventLog implements Jsonable {
	private String deviceId;
	private String type;
	private String source;
	/**
	 * Kept as a Date, and formatted only when the JSON is built.
	 */
	private Date time;
	private String idx;
	private String id;

	public EventLog(String deviceId, String type, String source, Date time, String idx, String id) {
		this.deviceId = deviceId;
		this.type = type;
		this.source = source;
		this.time = time;
		this.idx = idx;
		this.id = id;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("deviceId", deviceId);
		json.put("type", type);
		json.put("source", source);
		// A null time gives put a null value, which removes the key, so the JSON then has no
		// "time".
		json.put("time", time != null ? Utils.formatISO8601Timestamp(time) : null);
		json.put("idx", idx);
		json.put("id", id);
		return json;
	}
}
