/*
 * Turns an XML event text into the matching Event subclass. The root element's type attribute
 * selects the branch, and source, target and a required Timestamp child are read for every type.
 * Each branch then pulls its own child tags or attributes into the subclass constructor. Failures
 * in XML parsing, type lookup or timestamp parsing are rethrown as BadEventException, so callers
 * handle one checked exception.
 */
package com.quaronia.hki.protocol.events;

import com.quaronia.hki.Utils;
import com.quaronia.hki.xml.Element;
import com.quaronia.hki.xml.XmlUtils;

import java.util.Date;

public class EventParser
{
    public EventParser()
    {

    }

    /**
     * Holds no state, so one instance can parse any number of texts.
     */
    public Event parse(String text) throws BadEventException
    {
        Element root;
        try
        {
            root = XmlUtils.parse(text);
        } catch (Exception e)
        {
            // Only the message of the underlying exception is kept; its stack trace and class are
            // dropped.
            throw new BadEventException(e.getMessage());
        }

        // fromString throws for a missing or unrecognized type; that becomes a BadEventException.
        EventType type;
        try
        {
            // fromString throws a NullPointerException when the attribute is absent and an
            // IllegalArgumentException when it is not recognized, and the catch below turns both
            // into the same bad-type message.
            type = EventType.fromString(root.getAttribute("type"));
        } catch (RuntimeException e)
        {
            throw new BadEventException("Bad event type: " + root.getAttribute("type"));
        }
        if (type == null)
        {
            throw new BadEventException("Event type is missing!");
        }
        String source = root.getAttribute("source");
        // The target is read for every type, but only the USER_EDIT branch uses it.
        String target = root.getAttribute("target");

        Element elTimeStamp = root.getFirstChildByTagName("Timestamp");
        if (elTimeStamp == null)
        {
            throw new BadEventException("Bad event: expected Timestamp tag");
        }
        Date timestamp = null;
        try
        {
            // ISO 8601 timestamp
            timestamp = Utils.parseISO8601Timestamp(elTimeStamp
                .getChildAt(0).getText());

        } catch (Exception e)
        {
            throw new BadEventException(
                "Bad event: timestamp format not recognized ("
                    + elTimeStamp.getChildAt(0).getText() + ")");
        }

        if (type == EventType.CHANGE)
        {
            // Only the first Device under Devices is read, and the lookups below expect Devices,
            // Device and Properties to be present.
            Element elDevices = root.getFirstChildByTagName("Devices");

            Element elDevice = elDevices.getFirstChildByTagName("Device");
            Element elProps = elDevice.getFirstChildByTagName("Properties");
            Element elDoorStatus = elProps.getFirstChildByTagName("DoorStatus");
            Element elObstruct = elProps.getFirstChildByTagName("Obstruct");
            // Alternative property tags, used when DoorStatus is empty
            Element elAltStatus = elProps.getFirstChildByTagName("5002");
            Element elAltObstruct = elProps.getFirstChildByTagName("5001");
            
            
            String deviceId = elDevice.getAttribute("id");
            String state = XmlUtils.getTagValue(elDoorStatus);
            String obstruct = XmlUtils.getTagValue(elObstruct);
            String altStatus = XmlUtils.getTagValue(elAltStatus);
            String altObstruct = XmlUtils.getTagValue(elAltObstruct);
            
            // The check is for an empty string only: for example, an empty DoorStatus yields the
            // values of tags 5002 and 5001, while any other DoorStatus value, even whitespace,
            // keeps DoorStatus and Obstruct.
            if ("".equals(state)) {
            	return new ChangeEvent(source, timestamp, deviceId, altStatus, altObstruct);
            }
             
            return new ChangeEvent(source, timestamp, deviceId, state, obstruct);
        }
        else if (type == EventType.USER_NEW)
        {
            Element elUser = root.getFirstChildByTagName("User");
            // The username is the value of the User tag.
            String username = XmlUtils.getTagValue(elUser);
            return new UserNewEvent(source, timestamp, username);            
        }
        else if (type == EventType.USER_EDIT)
        {
            // The edited entity is named only by the root's target attribute; no child tags are
            // read.
            return new UserEditEvent(source, target, timestamp);
        }
        else if (type == EventType.GROUP_EDIT)
        {
            return new GroupEditEvent(source, timestamp);
        }
        else if (type == EventType.BINDING)
        {
            // Interface is the only tag that is checked for presence here; the five values are
            // read from its children and handed to RemotecontrolEvent in constructor order.
            Element elInterface = root.getFirstChildByTagName("Interface");

            if (elInterface == null)
            {
                throw new BadEventException(
                    "Bad BINDING event: missing tags");
            }

            Element elacquireStatus = elInterface.getFirstChildByTagName("carrier_error_status");
            Element elattributesIN = elInterface.getFirstChildByTagName("attributes_in");
            Element elattributesOUT = elInterface.getFirstChildByTagName("attributes_out");
            Element elmanufProt = elInterface.getFirstChildByTagName("manuf_prot");
            Element eldeviceAddress = elInterface.getFirstChildByTagName("devices_addr");
            
            String acquireStatus = XmlUtils.getTagValue(elacquireStatus); 
            String attributesIN = XmlUtils.getTagValue(elattributesIN);
            String attributesOUT = XmlUtils.getTagValue(elattributesOUT);
            String manufProt = XmlUtils.getTagValue(elmanufProt);
            String deviceAddress = XmlUtils.getTagValue(eldeviceAddress);

            return new RemotecontrolEvent(source, timestamp, acquireStatus, attributesIN, attributesOUT, manufProt, deviceAddress);
        }
        else if (type == EventType.TABLE_CHANGE)
        {
            Element elTables = root.getFirstChildByTagName("Tables");

            if (elTables == null)
            {
                throw new BadEventException(
                    "Bad BINDING event: missing tags");
            }

            // Only the first Table is used, and its id and ver attributes become the table and
            // version.
            Element elTable = elTables.getFirstChildByTagName("Table");
            
            String table = elTable.getAttribute("id");
            String version = elTable.getAttribute("ver");
 
            return new TableChangeEvent(source, timestamp, table, version);
        }

        // should be unreachable
        throw new BadEventException("Event type unknown! (" + type + ")");
    }
}
