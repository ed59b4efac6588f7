/*
 * Parses a status reply whose devices carry a Settings list, builds Interface, Device and Schedule
 * objects, and renders them as JSON. The constructor reads Interface, then Devices, then the root
 * Scheduled element. The schedules field is handed to every Device before the Scheduled section
 * adds to it, so each device is constructed with the list object that later holds the root-level
 * services. Any exception is printed and rethrown as BadResponseException, and processResponse
 * does nothing.
 */
package com.quaronia.hki.protocol.commands;

import com.quaronia.hki.Utils;
import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.model.Device;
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

public class StatusCoreCommandResponse  extends CommandResponse{

    Interface theInterface;
    List<Device> devices = new ArrayList<>();
    List<Schedule> schedules = new ArrayList<>();

    public StatusCoreCommandResponse(Element responseRoot) throws BadResponseException {
        super(responseRoot);

        try {
            Element interfaceEl = responseRoot.getFirstChildByTagName("Interface");
            if (interfaceEl != null) {
                String interfaceDate = XmlUtils.getTagValue(interfaceEl.getFirstChildByTagName("Date"));

                List<Property> interfaceProps = new ArrayList<Property>();

                Element settingsEl = interfaceEl.getFirstChildByTagName("Settings");
                // Settings under Interface is required: if it is absent, the loop throws and the
                // catch below rejects the whole response. Each child becomes a (tag, text)
                // Property.
                for (int i = 0; i < settingsEl.getNumChildren(); i++) {
                    Element propertyEl = settingsEl.getChildAt(i);
                    String propertyName = propertyEl.getTagName();
                    String propertyValue = XmlUtils.getTagValue(propertyEl);
                    interfaceProps.add(new Property(propertyName, propertyValue));
                }

                theInterface = new Interface(interfaceDate, null, null, null, null, null, null, null, interfaceProps, null);
            }

            Element devicesEl = responseRoot.getFirstChildByTagName("Devices");

            if (devicesEl != null) {
                // The result is iterated without a null check, so a null return ends in the catch
                // block.
                Vector<Element> devicesTags = devicesEl.getChildrenByTagName("Device");

                    for (Element deviceTag : devicesTags) {
                        String deviceId = deviceTag.getAttribute("id");

                        List<Property> paramProperties = new ArrayList<Property>();
                        // Device values come from a Settings child, which is required here; a
                        // Device without it fails the whole response. Each child is read as a
                        // plain tag and text pair, with no attribute form.
                        Element propertiesTag =deviceTag.getFirstChildByTagName("Settings");


                        for (int i = 0; i < propertiesTag.getNumChildren(); i++) {
                            Element paramTag = propertiesTag.getChildAt(i);
                            String paramName = paramTag.getTagName();
                            String paramValue = XmlUtils.getTagValue(paramTag);
                            paramProperties.add(new Property(paramName, paramValue));
                        }

                        // No configs list is passed. The schedules field given here is still empty
                        // at this point, because the root Scheduled section is parsed only after
                        // all devices.
                        Device device = new Device(deviceId, null, null, null, null, null, null, null, paramProperties, schedules);

                        devices.add(device);
                    }


            }

            Element scheduled = responseRoot.getFirstChildByTagName("Scheduled");

            if (scheduled != null) {
                Vector<Element> serviceElements = scheduled.getChildrenByTagName("Service");

                if (serviceElements != null) {
                    for (Element serviceEl : serviceElements) {
                        String serviceId = serviceEl.getAttribute("id");
                        String serviceType = serviceEl.getAttribute("type");
                        String serviceAction = serviceEl.getAttribute("action");
                        String serviceTime = serviceEl.getAttribute("time");
                        String serviceRepeat = serviceEl.getAttribute("repeat");
                        String serviceStatus = serviceEl.getAttribute("status");

                        // Each Service maps its id, type, action, time, repeat and status
                        // attributes straight into a Schedule, in document order.
                        schedules.add(new Schedule(serviceId, serviceType, serviceAction, serviceTime, serviceRepeat, serviceStatus));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new BadResponseException(this.id, "Bad InfoCommandResponse");
        }

    }

    @Override
    public void processResponse(ConnectionContext context) {

    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject responseObj = new JSONObject();

        if (theInterface != null) {
            responseObj.put("interface", theInterface.toJSON());
        }
        responseObj.put("devices", Utils.toJsonArray(this.devices));
        // "schedules" is always written, possibly as an empty array; "interface" appears only if
        // an Interface element was parsed.
        responseObj.put("schedules", Utils.toJsonArray(this.schedules));

        return responseObj;
    }
}
