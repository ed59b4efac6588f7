/*
 * Parses a binding reply. The constructor copies five text values (carrier_error_status,
 * subsession_ID, devices_addr, input_addr and output_addr) from the root's Interface child. toJSON
 * republishes them under camel-case keys. processResponse does nothing, so the reply only feeds
 * listeners through its JSON form. It shares its structure with the automation binding reply and
 * adds the three address fields.
 */
package com.quaronia.hki.protocol.commands;

import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.xml.Element;
import com.quaronia.hki.xml.XmlUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingCommandResponse extends CommandResponse {
	private String acquirestatus;
	private String subsessionID;
	private String devicesAddr;
	private String inputAddr;
	private String outputAddr;

	public BindingCommandResponse(Element root) throws BadResponseException {
		super(root);
		try {
			Element interfaceElement = root.getFirstChildByTagName("Interface");
			// Without an Interface child all five fields stay null, and the reply is still
			// accepted rather than rejected.
			if (interfaceElement != null) {
				Element tempElement = interfaceElement.getFirstChildByTagName("carrier_error_status");
				acquirestatus = XmlUtils.getTagValue(tempElement);

				tempElement = interfaceElement.getFirstChildByTagName("subsession_ID");
				subsessionID = XmlUtils.getTagValue(tempElement);

				tempElement = interfaceElement.getFirstChildByTagName("devices_addr");
				devicesAddr = XmlUtils.getTagValue(tempElement);

				tempElement = interfaceElement.getFirstChildByTagName("input_addr");
				inputAddr = XmlUtils.getTagValue(tempElement);

				tempElement = interfaceElement.getFirstChildByTagName("output_addr");
				outputAddr = XmlUtils.getTagValue(tempElement);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Wrapping every exception keeps the constructor's contract to a single checked
			// BadResponseException tied to this reply's id.
			throw new BadResponseException(id, "Bad RemotecontrolCommandResponse");
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		// Fields that are null are dropped by org.json's put, so a reply missing a tag simply
		// lacks that key in the output.
		JSONObject json = new JSONObject();
		json.put("acquirestatus", acquirestatus);
		json.put("subsessionID", subsessionID);
		json.put("devicesAddr", devicesAddr);
		json.put("inputAddr", inputAddr);
		json.put("outputAddr", outputAddr);
		return json;
	}

	@Override
	public void processResponse(ConnectionContext context) {

	}
}
