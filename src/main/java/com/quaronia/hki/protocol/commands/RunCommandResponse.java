/*
 * Reads error details from a Tables response. When Tables holds both a Table and an Error child,
 * the values of the Table's id and status children become error_id and error_status; otherwise
 * both stay null.
 */
package com.quaronia.hki.protocol.commands;

import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.xml.Element;
import com.quaronia.hki.xml.XmlUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RunCommandResponse extends CommandResponse {
	private String error_id;
	private String error_status;

	public RunCommandResponse(Element root) throws BadResponseException {
		super(root);

		try {
			Element table = root.getFirstChildByTagName("Tables");
			if(table!=null){
				Element tbl = table.getFirstChildByTagName("Table");
				if (tbl != null) {
					Element err = table.getFirstChildByTagName("Error");
					if(err!= null){
						this.error_id = XmlUtils.getTagValue(tbl.getFirstChildByTagName("id"));
						this.error_status = XmlUtils.getTagValue(tbl.getFirstChildByTagName("status"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new BadResponseException(id, "Bad RemotecontrolCommandResponse");
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jo = new JSONObject();
		// A null value removes the key in org.json, so a response without an error serialises to
		// an empty object.
		jo.put("error_id", error_id);
		jo.put("error_status", error_status);
		return jo;
	}

	@Override
	public void processResponse(ConnectionContext context) {

	}
}
