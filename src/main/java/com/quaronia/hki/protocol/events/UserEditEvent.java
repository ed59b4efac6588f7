/*
 * Event of type USER_EDIT whose only payload is the target, which is set through the base
 * constructor that takes a target.
 */
package com.quaronia.hki.protocol.events;

import java.util.Date;

public class UserEditEvent extends Event
{
    public UserEditEvent(String source, String target, Date timestamp)
    {
        super(EventType.USER_EDIT, source, target, timestamp);
    }
}
