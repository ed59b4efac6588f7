/*
 * Reads the Authentication attributes of a pairing response. When userId is "1", processResponse
 * stores the server challenge in the session for this response's source and overwrites the
 * password with that session's pairing password. Because toJSON reports userId and password, the
 * password it returns depends on whether processResponse ran first.
 */
package com.quaronia.hki.protocol.commands;

import com.quaronia.hki.authentication.Session;
import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.xml.Element;

import org.json.JSONException;
import org.json.JSONObject;

public class PairCommandResponse extends CommandResponse {
	String userId, pairingPasswordBase64, username, serverChallenge;

	public String getUserId() { return userId; }
	public String getUsername() { return username;}

	public String getServerChallenge() {
		return serverChallenge;
	}

	public PairCommandResponse(Element root) throws BadResponseException {
		super(root);
		
		// There is no try block here, so a missing Authentication element surfaces as a
		// NullPointerException rather than a BadResponseException.
		Element authTag = root.getFirstChildByTagName("Authentication");
		userId = authTag.getAttribute("id");
		username = authTag.getAttribute("username");
		serverChallenge = authTag.getAttribute("sc");
		pairingPasswordBase64 = authTag.getAttribute("pwd");
	}

	@Override
	public void processResponse(ConnectionContext context) {
		if (userId.equals("1")) {
			Session s = context.getSession(source);
			s.setServerChallenge(serverChallenge);
			// Replaces the value read from the "pwd" attribute, so toJSON reports the session's
			// password from here on.
			pairingPasswordBase64 = s.getPairingPasswordBase64();
		}
		else if (userId.equals("0")) {
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("password", pairingPasswordBase64);
		return jo;
	}
}
