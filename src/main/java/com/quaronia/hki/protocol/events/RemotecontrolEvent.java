/*
 * Event built from a BINDING message; its type is BINDING even though the class name differs.
 */
package com.quaronia.hki.protocol.events;

import java.util.Date;

public class RemotecontrolEvent extends Event
{
	
    public String getAcquireStatus() {
		return acquireStatus;
	}

	private String acquireStatus;
	
    public String getAttributesIN() {
		return attributesIN;
	}

	private String attributesIN;
	
    public String getAttributesOUT() {
		return attributesOUT;
	}

	private String attributesOUT;

	public String getManufProt() {
		return manufProt;
	}

	private String manufProt;
	
    public String getDeviceAddress() {
		return deviceAddress;
	}

	private String deviceAddress;

	
    /**
     * Values map from the Interface tags: acquireStatus from carrier_error_status, attributesIN
     * from attributes_in, attributesOUT from attributes_out, manufProt from manuf_prot,
     * deviceAddress from devices_addr.
     */
    public RemotecontrolEvent(String source, Date timestamp, String acquireStatus, String attributesIN, String attributesOUT, String manufProt, String deviceAddress)
    {
        super(EventType.BINDING, source, timestamp);
        this.acquireStatus = acquireStatus;
        this.attributesIN = attributesIN;
        this.attributesOUT = attributesOUT;
        this.manufProt = manufProt;
        this.deviceAddress = deviceAddress;
    }
}
