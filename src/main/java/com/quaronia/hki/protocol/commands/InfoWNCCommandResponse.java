/*
 * Checks that a response carries a WLAN element and walks its nested WLAN children, reading their
 * name, type and required attributes. A missing WLAN element or any parsing exception becomes a
 * BadResponseException, and toJSON yields an empty object.
 */
package com.quaronia.hki.protocol.commands;

import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.xml.Element;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoWNCCommandResponse extends CommandResponse {

	public InfoWNCCommandResponse(Element root) throws BadResponseException {
		super(root);

		try {
			Element wlan = root.getFirstChildByTagName("WLAN");
			// The catch below also catches this exception and rethrows it with the generic
			// message.
			if (wlan == null) throw new BadResponseException(id, "Bad response: expected WLAN tag");
			Vector<Element> childs = wlan.getChildrenByTagName("WLAN");
			for (Element child : childs) {
				String name = child.getAttribute("name");
				String type = child.getAttribute("type");
				String required = child.getAttribute("required");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new BadResponseException(id, "Bad InfoCommandResponse");
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		// Empty regardless of the WLAN content that was read.
		return new JSONObject();
	}

	@Override
	public void processResponse(ConnectionContext context) {
		
	}	
}
