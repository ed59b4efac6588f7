/*
 * Keeps one paired user's fields and renders them as JSON for the JS side.
 */
package com.quaronia.hki.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user paired with a controller; notify is null for users still waiting.
 */
public class User implements Jsonable {
	private String id;
	private String controllerId;
	private String username;
	private String perm;
	private String desc;
	/**
	 * A Boolean rather than a boolean, so "unknown" can be kept as null.
	 */
	private Boolean notify;

	public User(String id, String controllerId, String username, String perm, String desc, Boolean notify) {
		this.id = id;
		this.controllerId = controllerId;
		this.username = username;
		this.perm = perm;
		this.desc = desc;
		this.notify = notify;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("controllerId", controllerId);
		json.put("username", username);
		json.put("perm", perm);
		json.put("desc", desc);
		// A null notify removes the key, so waiting users come out with no "notify" at all rather
		// than false.
		json.put("notify", notify);
		return json;
	}
}
