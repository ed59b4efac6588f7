/*
 * Reads the NHK and HK firmware version texts from a CLOUD-protocol INFO reply. It exposes them
 * through getters and through toJSON under fwNhkVersion and fwHkVersion, and processResponse
 * leaves the context unchanged.
 */
package com.quaronia.hki.protocol.commands;

import android.util.Log;

import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.xml.Element;
import com.quaronia.hki.xml.XmlUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoCloudCommandResponse extends CommandResponse {
	String fwNhkVersion;
	String fwHkVersion;

	public String getHKFirmwareVersion() {
		return fwHkVersion;
	}
	
	public String getNHKFirmwareVersion() {
		return fwNhkVersion;
	}
	
	public InfoCloudCommandResponse(Element root) throws BadResponseException {
		super(root);

		// Missing firmware tags are left to XmlUtils.getTagValue. Any exception it raises is
		// logged with its stack trace and rethrown as a BadResponseException carrying the reply
		// id.
		try {
			Element tempElement = root.getFirstChildByTagName("FirmwareNHK");
			fwNhkVersion = XmlUtils.getTagValue(tempElement);
			tempElement = root.getFirstChildByTagName("FirmwareHK");
			fwHkVersion = XmlUtils.getTagValue(tempElement);
		} catch (Exception ex) {
			Log.e("NHK-Plugin", "Bad InfoCloudCommandResponse", ex);
			throw new BadResponseException(id, "Bad InfoCloudCommandResponse");
		}
	}
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("fwNhkVersion", fwNhkVersion);
		json.put("fwHkVersion", fwHkVersion);
		return json;
	}

	@Override
	public void processResponse(ConnectionContext context) {

	}
}
