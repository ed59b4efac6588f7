/*
 * Splits the users of a pairings response into active users from Users and waiting users from
 * PreAss. Both elements are optional, and a missing one leaves its list empty. Active users carry
 * a notify flag parsed from their attribute, while waiting users are built with null in its place,
 * and toJSON emits both lists under "activeUsers" and "waitingUsers".
 */
package com.quaronia.hki.protocol.commands;

import com.quaronia.hki.Utils;
import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.model.User;
import com.quaronia.hki.xml.Element;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class PairingsCommandResponse extends CommandResponse implements Serializable{
	List<User> activeUsers = new ArrayList<User>();
	List<User> waitingUsers = new ArrayList<User>();

	public PairingsCommandResponse(Element root) {
		super(root);
		Element users = root.getFirstChildByTagName("Users");
		if (users != null) {
			Vector<Element> el = users.getChildrenByTagName("User");
			if (el != null) {
				for (Element child : el) {
					String id = child.getAttribute("id");
					String controllerId = child.getAttribute("controllerID");
					String username = child.getAttribute("username");
					String perm = child.getAttribute("perm");
					String desc = child.getAttribute("desc");
					String notify = child.getAttribute("notify");
					// The flag is true only when the attribute reads "true" in any letter case;
					// every other value gives false.
					boolean notifyb = Boolean.parseBoolean(notify.toLowerCase());

					activeUsers.add(new User(id, controllerId, username, perm, desc, notifyb));
				}
			}
		}
		// Reuses the users variable for the pending list; this block runs whether or not Users was
		// found.
		users = root.getFirstChildByTagName("PreAss");
		if (users != null) {
			Vector<Element> el = users.getChildrenByTagName("User");
			if (el != null) {
				for (Element child : el) {
					String id = child.getAttribute("id");
					String controllerId = child.getAttribute("controllerID");
					String username = child.getAttribute("username");
					String perm = child.getAttribute("perm");
					String desc = child.getAttribute("desc");

					// The notify attribute is not read for PreAss entries, so null is passed in
					// place of a flag.
					waitingUsers.add(new User(id, controllerId, username, perm, desc, null));
				}
			}
		}
	}

	@Override
	public void processResponse(ConnectionContext context) {
		
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("activeUsers", Utils.toJsonArray(activeUsers));
		jo.put("waitingUsers", Utils.toJsonArray(waitingUsers));
		return jo;
	}

}
