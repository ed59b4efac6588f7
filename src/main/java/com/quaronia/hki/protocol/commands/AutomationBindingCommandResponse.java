/*
 * Parses an automation binding reply. The constructor reads the carrier_error_status and
 * subsession_ID texts from the root's Interface child into two fields. toJSON then exposes them as
 * acquirestatus and subsessionID. processResponse leaves the connection context untouched.
 */
package com.quaronia.hki.protocol.commands;

import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.xml.Element;
import com.quaronia.hki.xml.XmlUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AutomationBindingCommandResponse extends CommandResponse {
	private String acquirestatus;
	private String subsessionID;

	public AutomationBindingCommandResponse(Element root) throws BadResponseException {
		super(root);
		try {
			Element interfaceElement = root.getFirstChildByTagName("Interface");
			// With no Interface child both fields stay null. org.json's put removes a key given a
			// null value, so toJSON then yields an empty object.
			if (interfaceElement != null) {
				Element tempElement = interfaceElement.getFirstChildByTagName("carrier_error_status");
				acquirestatus = XmlUtils.getTagValue(tempElement);

				tempElement = interfaceElement.getFirstChildByTagName("subsession_ID");
				subsessionID = XmlUtils.getTagValue(tempElement);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure while extracting values is rethrown as a checked BadResponseException
			// that carries the reply id.
			throw new BadResponseException(id, "Bad RemotecontrolAutomationBindingResponse");
		}
	}
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("acquirestatus", acquirestatus);
		json.put("subsessionID", subsessionID);
		return json;
	}

	@Override
	public void processResponse(ConnectionContext context) {

	}
}
