/*
 * Parses an info response into an interface description plus a device list, whose shape depends on
 * the interface's product string. The constructor first reads the Interface fields and its
 * Settings and Commands children as Property lists. If the product contains "Nice-BRIDGE", it
 * collects Output rows under Devices/Table and Input rows under Remote/Table as DeviceBridge
 * entries. Otherwise it builds full Device objects with their services, properties and schedules.
 * isBridge, set once during construction, later tells toJSON which of the two lists to emit, and
 * any parsing exception is logged and rethrown as a BadResponseException.
 */
package com.quaronia.hki.protocol.commands;

import android.util.Log;

import com.quaronia.hki.Utils;
import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.model.Device;
import com.quaronia.hki.model.DeviceBridge;
import com.quaronia.hki.model.Interface;
import com.quaronia.hki.model.Property;
import com.quaronia.hki.model.Schedule;
import com.quaronia.hki.xml.Element;
import com.quaronia.hki.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoNHKCommandResponse extends CommandResponse {

	/**
	 * Filled only in the non-bridge branch, so it stays empty for bridge responses.
	 */
	List<Device> devices = new ArrayList<Device>();
	/**
	 * Filled only in the bridge branch: all output rows first, then all input rows.
	 */
	List<DeviceBridge> devicesBridge = new ArrayList<DeviceBridge>();
	Interface theInterface;
	/**
	 * Set in the constructor from the product string; toJSON reads it to decide which list is
	 * emitted under "devices".
	 */
	public boolean isBridge = false;

	public InfoNHKCommandResponse(Element root) throws BadResponseException {
		super(root);		
		try{
			Element ifc = root.getFirstChildByTagName("Interface");
			// The catch at the end of the constructor also catches this exception and rethrows it
			// with the generic "Bad InfoCommandResponse" message.
			if (ifc == null) throw new BadResponseException(id, "Bad response: expected Interface tag");
			String date = XmlUtils.getTagValue(ifc.getFirstChildByTagName("Date"));
			String zone = XmlUtils.getTagValue(ifc.getFirstChildByTagName("Zone"));
			String dst = XmlUtils.getTagValue(ifc.getFirstChildByTagName("DST"));
			String verfw = XmlUtils.getTagValue(ifc.getFirstChildByTagName("VersionFW"));
			String verhw = XmlUtils.getTagValue(ifc.getFirstChildByTagName("VersionHW"));
			String serial = XmlUtils.getTagValue(ifc.getFirstChildByTagName("SerialNr"));
			String manuf = XmlUtils.getTagValue(ifc.getFirstChildByTagName("Manuf"));
			String prod = XmlUtils.getTagValue(ifc.getFirstChildByTagName("Prod"));

			List<Property> settings = new ArrayList<Property>();
			Element settingsElement = ifc.getFirstChildByTagName("Settings");
			Element settingElem;
			// Every child becomes a Property whatever its tag; Settings and Commands are required,
			// because a missing one makes getNumChildren throw on null and the whole response is
			// rejected.
			for (int i = 0; i < settingsElement.getNumChildren();i++){
				settingElem = settingsElement.getChildAt(i);
				settings.add(new Property(settingElem));
			}

			List<Property> extCmd = new ArrayList<Property>();
			Element extCmdElement = ifc.getFirstChildByTagName("Commands");
			Element extCmdElem;
			for (int i = 0; i < extCmdElement.getNumChildren();i++){
				extCmdElem = extCmdElement.getChildAt(i);
				extCmd.add(new Property(extCmdElem));
			}
			this.theInterface = new Interface(date, zone, dst, verhw, verfw, serial, manuf, prod, settings, extCmd);


			// The match is case-sensitive and needs Prod to be present, since calling contains on
			// a null value throws; for example, a product value containing "nice-bridge" in lower
			// case takes the non-bridge branch.
			if(prod.contains("Nice-BRIDGE")){
				isBridge = true;
				Log.d("mytest1", prod);

				// Devices is optional here, but once it is present its Table child is
				// dereferenced, so a Devices element without a Table rejects the response.
				Element devicesElement = root.getFirstChildByTagName("Devices");
				if(devicesElement != null){
					Element outputs = devicesElement.getFirstChildByTagName("Table");
					Log.d("mytest3", outputs.getAttribute("id"));
					// Only Output-tagged children of the first Table are read; each becomes a
					// DeviceBridge typed "output" with its attribute values kept as strings.
					Vector<Element> opList = outputs.getChildrenByTagName("Output");

					if (opList != null){
						for (Element deviceElem : opList) {
							String id = deviceElem.getAttribute("id");
							String status = deviceElem.getAttribute("Status");
							String func = deviceElem.getAttribute("Function");
							String automat = deviceElem.getAttribute("Automat");
							String desc = deviceElem.getAttribute("Desc");

							Log.d("mytest4", id + " output " + status + " " + func + " " + desc + " " + automat);
							DeviceBridge deviceB = new DeviceBridge(id, "output", status, func, desc, automat);

							Log.d("mytest4", deviceB.getId());
							devicesBridge.add(deviceB);


						}
					}

				}
				// Remote inputs are appended after the outputs and typed "input", so both kinds
				// share one list.
				Element remote = root.getFirstChildByTagName("Remote");
				if(remote != null){
					Element inputs = remote.getFirstChildByTagName("Table");
					Log.d("mytest3", inputs.getAttribute("id"));
					Vector<Element> ipList = inputs.getChildrenByTagName("Input");

					if (ipList != null){
						for (Element inputElem : ipList) {
							String id = inputElem.getAttribute("id");
							String status = inputElem.getAttribute("Status");
							String func = inputElem.getAttribute("Function");
							String automat = inputElem.getAttribute("Automat");
							String desc = inputElem.getAttribute("Desc");

							Log.d("mytest4", id + " input " + status + " " + func + " " + desc + " " + automat);
							DeviceBridge deviceB = new DeviceBridge(id, "input", status, func, desc, automat);
							Log.d("mytest4", deviceB.getId());
							devicesBridge.add(deviceB);
						}
					}
				}
			}else {
				// Each Device child becomes a Device; Services, Properties and Scheduled are
				// optional and yield empty lists when they are absent.
				Element devicesElement = root.getFirstChildByTagName("Devices");
				if(devicesElement != null){
					Vector<Element> devicesList = devicesElement.getChildrenByTagName("Device");
					for (Element elem : devicesList) {
						String id = elem.getAttribute("id");
						String type = XmlUtils.getTagValue(elem.getFirstChildByTagName("Type"));
						String deviceProd = XmlUtils.getTagValue(elem.getFirstChildByTagName("Prod"));
						String deviceDesc = XmlUtils.getTagValue(elem.getFirstChildByTagName("Desc"));
						String deviceVerfw = XmlUtils.getTagValue(elem.getFirstChildByTagName("VersionFW"));
						String deviceVerhw = XmlUtils.getTagValue(elem.getFirstChildByTagName("VersionHW"));
						String deviceSerial = XmlUtils.getTagValue(elem.getFirstChildByTagName("SerialNr"));

						List<Property> services = new ArrayList<Property>();
						Element servicesElement = elem.getFirstChildByTagName("Services");
						if (servicesElement != null) {
							Element servicesElem;
							for (int i = 0; i < servicesElement.getNumChildren();i++){
								servicesElem = servicesElement.getChildAt(i);
								services.add(new Property(servicesElem));
							}
						}

						List<Property> properties = new ArrayList<Property>();
						Element propertiesElement = elem.getFirstChildByTagName("Properties");
						if (propertiesElement != null) {
							Element propertiesElem;
							for (int i = 0; i < propertiesElement.getNumChildren();i++){
								propertiesElem = propertiesElement.getChildAt(i);
								properties.add(new Property(propertiesElem));
							}
						}

						List<Schedule> schedules = new ArrayList<Schedule>();
						Element scheduledList = elem.getFirstChildByTagName("Scheduled");
						if (scheduledList != null) {
							// Each Service child under Scheduled becomes a Schedule built from its
							// attributes, with "repeat" passed through unchanged.
							Vector<Element> schedulesVec = scheduledList.getChildrenByTagName("Service");
							for (Element schService : schedulesVec) {
								String schid = schService.getAttribute("id");
								String servicetype = schService.getAttribute("type");
								String action = schService.getAttribute("action");
								String time = schService.getAttribute("time");
								String weekDayCode = schService.getAttribute("repeat");
								String status = schService.getAttribute("status");
								Schedule schedule = new Schedule(schid, servicetype, action, time, weekDayCode, status);
								schedules.add(schedule);
							}
						}
						Device device = new Device(id, type, deviceProd, deviceDesc, deviceVerfw, deviceVerhw, deviceSerial, services, properties, schedules);
						devices.add(device);
					}
				}
			}
		}catch(Exception e){
			// Logged with its stack trace, then replaced by a BadResponseException carrying the
			// inherited id, so callers see a single exception type.
			Log.e("NHK-Plugin", "Bad InfoCommandResponse", e);
			throw new BadResponseException(id, "Bad InfoCommandResponse");
		}		
	}

	/**
	 * Non-null on any instance that finished construction, since it is set before device parsing
	 * and any later failure makes the constructor throw.
	 */
	public Interface getInterface() {
		return theInterface;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by callers show up in toJSON.
	 */
	public List<Device> getDevices() {
		return this.devices;
	}

	public List<DeviceBridge> getDevicesBridge() {
		return this.devicesBridge;
	}

	@Override
	public void processResponse(ConnectionContext context) {

	}

	/**
	 * Nests the interface's own JSON under "interface" and puts either the bridge rows or the full
	 * devices under "devices", chosen by isBridge.
	 */
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject res =  new JSONObject();
		res.put("interface", theInterface.toJSON());

		if(isBridge){
			Log.d("mytest4", "isBridge");

			res.put("devices", Utils.toJsonArray(devicesBridge));
		}else{
			res.put("devices", Utils.toJsonArray(devices));
		}

		return res;
	}

}
