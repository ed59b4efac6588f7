/*
 * Parses a group-permissions reply. The constructor walks Groups, then the first Group, reading
 * Interface children and the children of each Device into id/value pairs. toJSON reduces those
 * pairs to a changeInterfaceSettings flag and a per-device list of secondary commands decoded from
 * a hex bitmask. The two collections are filled once in the constructor and read only by toJSON.
 * processResponse does nothing.
 */
package com.quaronia.hki.protocol.commands;

import com.quaronia.hki.Utils;
import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.model.Jsonable;
import com.quaronia.hki.model.T4Command;
import com.quaronia.hki.xml.Element;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsCommandResponse extends CommandResponse implements Serializable {

	/**
	 * Permission pairs from every child of Interface, in document order, with tag names ignored.
	 */
	private List<Allow> interfaceAllows = new ArrayList<Allow>();
	/**
	 * Maps device id to that device's permission pairs. Keys are unique, so a repeated device id
	 * keeps only its last list.
	 */
	private Map<String, List<Allow>> devicesAllows = new HashMap<String, List<Allow>>();
	
	public GroupsCommandResponse(Element root) throws BadResponseException {
		super(root);
		try	{
		    Element tempElement;
		    
		    // A missing Groups or Group element throws NullPointerException on the next access,
		    // and the outer catch turns it into a BadResponseException.
		    tempElement = root.getFirstChildByTagName("Groups");
		    tempElement = tempElement.getFirstChildByTagName("Group");
		    Element eInterface = tempElement.getFirstChildByTagName("Interface");
		    if (eInterface == null) {
		    	// Thrown inside the try, so the outer catch replaces this message with the generic
		    	// "Bad GroupsCommandResponse".
		    	throw new BadResponseException(id, "Bad response: expected Interface tag");
		    }

		    for (int i = 0; i < eInterface.getNumChildren(); ++i) {
		    	Element eInterfaceAllow = eInterface.getChildAt(i);
		    	// Each child counts regardless of its tag, so a child without id or value
		    	// attributes yields whatever getAttribute returns for them.
		    	interfaceAllows.add(new Allow(eInterfaceAllow.getAttribute("id"), eInterfaceAllow.getAttribute("value")))	;
		    }
		    
		    Element eDevicesAllows = tempElement.getFirstChildByTagName("Devices");
		    if (eDevicesAllows == null) {
		    	throw new BadResponseException(id, "Bad response: expected Devices tag");
		    }
		    // Only Device children count here, but every child of a Device is read as a
		    // permission.
		    for (Element eDevice : eDevicesAllows.getChildrenByTagName("Device")) {
		    	String deviceId = eDevice.getAttribute("id");
		    	List<Allow> allows = new ArrayList<Allow>();
		    	for (int i = 0; i < eDevice.getNumChildren(); i++) {
		    		Element eDeviceAllow = eDevice.getChildAt(i);
		    		allows.add(new Allow(eDeviceAllow.getAttribute("id"), eDeviceAllow.getAttribute("value")));
		    	}
		    	devicesAllows.put(deviceId, allows);
		    }
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new BadResponseException(id, "Bad GroupsCommandResponse");
		}
	}
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		boolean changeInterfaceSettings = false;
		for (Allow allow : interfaceAllows) {
			// An Allow with a null id makes equalsIgnoreCase throw NullPointerException. When
			// several Settings entries exist, the last one wins. Its value enables the flag only
			// if it is "1" or any case of "true", so "0" or "yes" leaves it false.
			if (allow.getId().equalsIgnoreCase("Settings")) {
				String value = allow.getValue();
				changeInterfaceSettings = value.equals("1") || value.equalsIgnoreCase("true");
			}
		}
		json.put("changeInterfaceSettings", changeInterfaceSettings);
		JSONArray jsonDevices = new JSONArray();
		// HashMap gives no defined order, so the devices array order can differ from the order in
		// the XML.
		for (String deviceId : devicesAllows.keySet()) {
			JSONObject jsonDevice = new JSONObject();
			jsonDevice.put("id", deviceId);
			Integer t4Cmds = null;
			List<Allow> allows = devicesAllows.get(deviceId);
			for (Allow allow : allows) {
				if (allow.getId().equalsIgnoreCase("T4Action")) {
					// T4Action is a hex bitmask of up to 32 bits, e.g. "1A" gives 26 and "FFFFFFFF"
					// gives -1. A non-hex value throws NumberFormatException. Devices without it get
					// no secondaryCommands key.
					t4Cmds = (int) Long.parseLong(allow.getValue(), 16);
				}
			}
			if (t4Cmds != null) {
				// Utils.toJsonArray turns the commands that T4Command.fromBitmask decodes from the
				// last T4Action value into a JSON array.
				jsonDevice.put("secondaryCommands", Utils.toJsonArray(T4Command.fromBitmask(t4Cmds)));
			}
			jsonDevices.put(jsonDevice);
		}
		json.put("devices", jsonDevices);
		return json;
	}

	/**
	 * An inner, non-static id/value pair holding one permission entry. It is Jsonable, though this
	 * class's toJSON reads its fields directly.
	 */
	private class Allow implements Jsonable {
		String id;
		String value;

		public String getId() {
			return id;
		}

		public String getValue() {
			return value;
		}

		public Allow(String id, String value) {
			this.id = id;
			this.value = value;
		}

		@Override
		public JSONObject toJSON() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", id);
			json.put("value", value);
			return json;
		}
	}

	@Override
	public void processResponse(ConnectionContext context) {
	}
}
