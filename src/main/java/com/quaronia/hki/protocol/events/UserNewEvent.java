/*
 * Event of type USER_NEW that carries the username read from the User tag, next to the common
 * source and timestamp.
 */
package com.quaronia.hki.protocol.events;

import java.util.Date;

public class UserNewEvent extends Event
{

    public String getUsername() {
		return username;
	}

	private String username;
	
    public UserNewEvent(String source, Date timestamp, String username)
    {
        super(EventType.USER_NEW, source, timestamp);
        this.username = username;
    }
}
