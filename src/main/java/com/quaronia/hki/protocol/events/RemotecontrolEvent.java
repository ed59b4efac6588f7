package com.quaronia.hki.protocol.events;

import java.util.Date;

/**
 * Its type is BINDING. Each field holds the raw text of one tag under Interface, for example
 * acquireStatus from carrier_error_status.
 */
public class RemotecontrolEvent extends Event
{
	
    public String getacquireStatus() {
		return acquireStatus;
	}

	private String acquireStatus;
	
    public String getattributesIN() {
		return attributesIN;
	}

	private String attributesIN;
	
    public String getattributesOUT() {
		return attributesOUT;
	}

	private String attributesOUT;

	public String getmanufProt() {
		return manufProt;
	}

	private String manufProt;
	
    public String getdeviceAddress() {
		return deviceAddress;
	}

	private String deviceAddress;

	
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
