/*
 * Stands for a reply with no payload: the constructor keeps only the shared id, source and type
 * attributes, processResponse changes nothing, and toJSON returns an empty object.
 */
package com.quaronia.hki.protocol.commands;

import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.xml.Element;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
public class AckCommandResponse extends CommandResponse implements Serializable {

	public AckCommandResponse(Element root) {
		super(root);
	}

	@Override
	public void processResponse(ConnectionContext context) {
		
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		return new JSONObject();
	}
}
