/*
 * Handles the reply to a CONNECT command. The constructor reads the session id and server
 * challenge from the Authentication child. processResponse stores both values in the Session that
 * the context keeps for this reply's source. Only the session id is exposed through toJSON.
 */
package com.quaronia.hki.protocol.commands;

import android.util.Log;

import com.quaronia.hki.authentication.Session;
import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.xml.Element;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
public class ConnectCommandResponse extends CommandResponse implements Serializable {
	
	private String sessionID;
	private String serverChallenge;


	public ConnectCommandResponse(Element root) {
		super(root);
		// A reply without an Authentication child makes the next line throw NullPointerException,
		// which is not converted to BadResponseException.
		Element authenticationElement = root.getFirstChildByTagName("Authentication");
		sessionID = authenticationElement.getAttribute("id");
		serverChallenge = authenticationElement.getAttribute("sc");
	}

	@Override
	public void processResponse(ConnectionContext context) {
		Session session = context.getSession(source);
		if (session != null) {
			// The id is parsed in base 10, so "42" gives 42, while a missing or non-numeric id
			// throws NumberFormatException out of this method.
			session.setSessionID(Integer.parseInt(sessionID, 10));
			session.setServerChallenge(serverChallenge);
		}
		else {
			// With no session for the source, the challenge is discarded and only logged.
			Log.e("NHK-Plugin", "Can't find session for CONNECT command having source " + source);
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("sessionID", sessionID);
		return json;
	}
}
