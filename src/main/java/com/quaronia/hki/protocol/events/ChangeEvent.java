/*
 * Event of type CHANGE that records one device's id together with its status and obstruct strings,
 * exactly as EventParser extracted them.
 */
package com.quaronia.hki.protocol.events;

import java.util.Date;

public class ChangeEvent extends Event
{

    public String getDeviceId() {
		return deviceId;
	}

	public String getStatus() {
		return status;
	}

	public String getObstruct() {
		return obstruct;
	}

	private String deviceId;
    private String status;
    private String obstruct;
	
    /**
     * The status and obstruct values come either from the DoorStatus and Obstruct tags or from
     * their alternative tags.
     */
    public ChangeEvent(String source, Date timestamp, String deviceId, String status, String obstruct)
    {
        super(EventType.CHANGE, source, timestamp);
        this.deviceId = deviceId;
        this.status = status;
        this.obstruct = obstruct;

    }
}
