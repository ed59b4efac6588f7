package com.quaronia.hki.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model object that can be handed to JS as a JSON object.
 */
public interface Jsonable {
	JSONObject toJSON() throws JSONException;
}
