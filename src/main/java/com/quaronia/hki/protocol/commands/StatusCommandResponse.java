/*
 * Parses a status reply tree into an Interface, a list of Devices and a list of root-level
 * Schedules, then renders them as JSON. The constructor walks the root's Interface, Devices and
 * Scheduled children in that order, and each of them is optional. Within each Device it gathers
 * three lists: Properties, Configs and the device's own Scheduled services. Any exception during
 * the walk is printed and rethrown as BadResponseException, so a caller either gets a fully built
 * response or none. processResponse does nothing, so toJSON is the only way the parsed data leaves
 * this object.
 */
package com.quaronia.hki.protocol.commands;

import android.util.Log;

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

public class StatusCommandResponse extends CommandResponse{

    /**
     * Stays null when the reply has no Interface element; toJSON then leaves out the "interface"
     * key.
     */
    Interface theInterface;
    List<Device> devices = new ArrayList<>();
    /**
     * Holds the services listed directly under the root Scheduled element. These are kept apart
     * from the schedules that each Device carries.
     */
    List<Schedule> schedules_core = new ArrayList<>();

    public StatusCommandResponse(Element responseRoot) throws BadResponseException {
        super(responseRoot);

        try {
            Element interfaceEl = responseRoot.getFirstChildByTagName("Interface");
            if (interfaceEl != null) {
                String interfaceDate = XmlUtils.getTagValue(interfaceEl.getFirstChildByTagName("Date"));

                List<Property> interfaceProps = new ArrayList<Property>();

                // Settings is read without a null check, so an Interface that lacks Settings ends
                // in the catch block and the whole response fails. Every child becomes a Property
                // named after its tag, e.g. <Mode>auto</Mode> gives ("Mode", "auto").
                Element settingsEl = interfaceEl.getFirstChildByTagName("Settings");
                for (int i = 0; i < settingsEl.getNumChildren(); i++) {
                    Element propertyEl = settingsEl.getChildAt(i);
                    String propertyName = propertyEl.getTagName();
                    String propertyValue = XmlUtils.getTagValue(propertyEl);
                    interfaceProps.add(new Property(propertyName, propertyValue));
                }

                // Only the date and the settings list come from this reply; every other Interface
                // argument is passed as null.
                theInterface = new Interface(interfaceDate, null, null, null, null, null, null, null, interfaceProps, null);
            }

            Element devicesEl = responseRoot.getFirstChildByTagName("Devices");

            if (devicesEl != null) {
                // Only children tagged Device are picked up; any other tag under Devices is
                // ignored.
                Vector<Element> devicesTags = devicesEl.getChildrenByTagName("Device");

                if (devicesTags != null) {
                    for (Element deviceTag : devicesTags) {
                        String deviceId = deviceTag.getAttribute("id");

                        // Device properties
                        List<Property> paramProperties = new ArrayList<Property>();
                        Element propertiesTag = deviceTag.getFirstChildByTagName("Properties");

                        if (propertiesTag != null) {
                            for (int i = 0; i < propertiesTag.getNumChildren(); i++) {
                                Element paramTag = propertiesTag.getChildAt(i);
                                String paramName = paramTag.getTagName();

                                // Two child shapes are accepted. A tag whose name lacks "Property"
                                // is read as name = tag and value = text. A tag whose name
                                // contains it takes both from attributes, e.g. <Property
                                // param="Temp" value="21"/> gives ("Temp", "21"). contains is
                                // case-sensitive and matches anywhere in the name, so a tag such
                                // as "SubProperty" also takes the attribute path.
                                if (!paramName.contains("Property")) {

                                    Log.d("StatusCommandRespons","Properties1"+paramName);

                                    String paramValue = XmlUtils.getTagValue(paramTag);
                                    paramProperties.add(new Property(paramName, paramValue));
                            }
                            else{
                                    // Property tags carry name and value as attributes
                                    String paramValue;
                                    Log.d("StatusCommandRespons","Properties2"+paramName);

                                    paramName =paramTag.getAttribute("param");
                                    paramValue = paramTag.getAttribute("value");
                                    paramProperties.add(new Property(paramName, paramValue));

                                }

                            }
                        }

                        // Device configs
                        List<Property> paramConfigs = new ArrayList<Property>();
                        Element configsTag = deviceTag.getFirstChildByTagName("Configs");

                        if (configsTag != null) {
                            for (int i = 0; i < configsTag.getNumChildren(); i++) {
                               Element subElement = configsTag.getChildAt(i);
                                // Only children tagged exactly Config are kept; their name and
                                // value come from the param and value attributes, and any other
                                // child is skipped.
                                if ("Config".equals(subElement.getTagName())) {
                                   Log.d("StatusCommandRespons","Configs"+subElement);
                                    String paramName = subElement.getAttribute("param");
                                    String paramValue = subElement.getAttribute("value");
                                    paramConfigs.add(new Property(paramName, paramValue));
                                }

                            }

                        }

                        // Device schedules

                        List<Schedule> schedules = new ArrayList<>();
                        Element scheduledDeviceEl = deviceTag.getFirstChildByTagName("Scheduled");
                        if (scheduledDeviceEl != null) {
                            // Per-device services are read with the same six attributes as the
                            // root-level list below, but they stay attached to this Device.
                            Vector<Element> serviceElementsDevice = scheduledDeviceEl.getChildrenByTagName("Service");

                            if (serviceElementsDevice != null) {
                                for (Element serviceEl : serviceElementsDevice) {
                                    String serviceId = serviceEl.getAttribute("id");
                                    String serviceType = serviceEl.getAttribute("type");
                                    String serviceAction = serviceEl.getAttribute("action");
                                    String serviceTime = serviceEl.getAttribute("time");
                                    String serviceRepeat = serviceEl.getAttribute("repeat");
                                    String serviceStatus = serviceEl.getAttribute("status");

                                    schedules.add(new Schedule(serviceId, serviceType, serviceAction, serviceTime, serviceRepeat, serviceStatus));
                                }
                            }
                        }
                        // Each Device gets the three lists built fresh in this iteration; the
                        // fields the reply does not carry are passed as null.
                        Device device = new Device(deviceId, null, null, null, null, null, null, null, paramProperties, paramConfigs, schedules);
                        devices.add(device);
                    }
                }
            }

            // Only a Scheduled element that is a direct child of the root is read here; Scheduled
            // elements inside devices were handled above.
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

                        schedules_core.add(new Schedule(serviceId, serviceType, serviceAction, serviceTime, serviceRepeat, serviceStatus));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // this.id comes from the superclass, whose constructor runs before the try, so the
            // exception still carries the command id when parsing fails part way.
            throw new BadResponseException(this.id, "Bad InfoCommandResponse");
        }

    }

    /**
     * No state is pushed into the connection context; the parsed data is only exposed through
     * toJSON.
     */
    @Override
    public void processResponse(ConnectionContext context) {

    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject responseObj = new JSONObject();

        if (theInterface != null) {
            responseObj.put("interface", theInterface.toJSON());
        }
        // The "devices" key is written every time, even when no Device element was parsed and the
        // list is empty.
        responseObj.put("devices", Utils.toJsonArray(this.devices));

        if (schedules_core != null) {
            responseObj.put("schedules", Utils.toJsonArray(this.schedules_core));
        }

        return responseObj;
    }
}
