/*
 * Parses a logs response into two EventLog lists, one for interface events and one for device
 * events. Interface/Events and Devices must both exist. Device events come either from Events
 * under each Device child or, when Devices has no Device children, from an Events element directly
 * under Devices, in which case they carry a null device id. Door and T4 action events get their
 * type replaced by the matching action-code attribute, and any failure is rethrown as a
 * BadResponseException.
 */
package com.quaronia.hki.protocol.commands;

import android.util.Log;

import com.quaronia.hki.Utils;
import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.model.EventLog;
import com.quaronia.hki.xml.Element;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class LogsCommandResponse extends CommandResponse {
	/**
	 * Events of the interface itself, stored with a null device id.
	 */
	private List<EventLog> interfaceLogs = new ArrayList<EventLog>();
	/**
	 * Events taken from one of two layouts; only the per-device layout records a device id.
	 */
	private List<EventLog> deviceLogs = new ArrayList<EventLog>();

	public LogsCommandResponse(Element root) throws BadResponseException {
		super(root);
		Log.d("LogsCommandResponse", "root " + root.toString());

		try {
			Element ifc = root.getFirstChildByTagName("Interface");
			if (ifc == null) throw new BadResponseException(id, "Bad response: expected Interface tag");
			// Events is required: if it is missing, getChildrenByTagName is called on null, which
			// throws and rejects the response.
			Element event = ifc.getFirstChildByTagName("Events");
			Vector<Element> events = event.getChildrenByTagName("Event");
			if (events != null) {
				for (Element evt : events) {
					String src = evt.getAttribute("source");
					String type = evt.getAttribute("type");
					String idx = evt.getAttribute("idx");
					String evtId = evt.getAttribute("id");
					Date time = Utils.parseISO8601Timestamp(evt.getAttribute("time"));
					interfaceLogs.add(new EventLog(null, type, src, time, idx, evtId));
				}
			}

			Element devices = root.getFirstChildByTagName("Devices");
			if (devices == null) throw new BadResponseException(id, "Bad response: expected Devices tag");
			Vector<Element> devList = devices.getChildrenByTagName("Device");
			Log.d("LogsCommandResponse", "devicesList " + devList);
			// An empty Device list selects the flat layout below instead of the per-device loop.
			if(devList.size() > 0) {
				for (Element dev : devList) {
					String devId = dev.getAttribute("id");
					Element devEvt = dev.getFirstChildByTagName("Events");
					if (devEvt != null) {
						Vector<Element> devEvents = devEvt.getChildrenByTagName("Event");
						if (devEvents != null) {
							for (Element evt : devEvents) {

								String src = evt.getAttribute("source");
								String type = evt.getAttribute("type");
								Date time = Utils.parseISO8601Timestamp(evt.getAttribute("time"));
								String idx = evt.getAttribute("idx");
								String evtId = evt.getAttribute("id");
								// A type of "DoorAction" (in any letter case) is replaced by the
								// DoorActionCode attribute and "T4 action" by T4ActionCode; every
								// other type is kept as is.
								if (type.equalsIgnoreCase("DoorAction")) {
									type = evt.getAttribute("DoorActionCode");
								}
								else if (type.equalsIgnoreCase("T4 action"))
									type = evt.getAttribute("T4ActionCode");
								// Tagged with the owning Device's id attribute.
								deviceLogs.add(new EventLog(devId, type, src, time, idx, evtId));
							}
						}
					}
				}
			}
			else{
				// In the flat layout the events are tied to no device, and a missing Events
				// element simply leaves deviceLogs empty.
				Element eventsRoot = devices.getFirstChildByTagName("Events");
				Log.d("LogsCommandResponse", "eventsRoot " + eventsRoot);
				if(eventsRoot != null){
					Vector<Element> devEvents = eventsRoot.getChildrenByTagName("Event");
					if (devEvents != null) {
						for (Element evt : devEvents) {
							String src = evt.getAttribute("source");
							String type = evt.getAttribute("type");
							Date time = Utils.parseISO8601Timestamp(evt.getAttribute("time"));
							String idx = evt.getAttribute("idx");
							String evtId = evt.getAttribute("id");
							if (type.equalsIgnoreCase("DoorAction")) {
								type = evt.getAttribute("DoorActionCode");
							}
							else if (type.equalsIgnoreCase("T4 action"))
								type = evt.getAttribute("T4ActionCode");
							deviceLogs.add(new EventLog(null, type, src, time, idx, evtId));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new BadResponseException(id, "Bad LogsCommandResponse");
		}
	}

	@Override
	public void processResponse(ConnectionContext context) {
		
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("interfaceLogs", Utils.toJsonArray(interfaceLogs));
		jo.put("deviceLogs", Utils.toJsonArray(deviceLogs));
		return jo;
	}

}
