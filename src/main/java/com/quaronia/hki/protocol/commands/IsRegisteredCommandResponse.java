/*
 * Reads the Registered tag of a response into a flag that toJSON reports as "isRegistered".
 */
package com.quaronia.hki.protocol.commands;

import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.xml.Element;
import com.quaronia.hki.xml.XmlUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class IsRegisteredCommandResponse extends CommandResponse implements Serializable{
	boolean isRegistered;

	public IsRegisteredCommandResponse(Element root) {
		super(root);
		// Boolean.parseBoolean returns true only for "true" in any letter case; any other text, or
		// null, gives false.
		isRegistered = Boolean.parseBoolean(XmlUtils.getTagValue(root, "Registered"));
	}

	@Override
	public void processResponse(ConnectionContext context) {

	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("isRegistered", isRegistered);
		return jo;
	}

}
