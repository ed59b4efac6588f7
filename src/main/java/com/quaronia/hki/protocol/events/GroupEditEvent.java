/*
 * Event of type GROUP_EDIT that carries only the source and timestamp.
 */
package com.quaronia.hki.protocol.events;

import java.util.Date;

public class GroupEditEvent extends Event
{
    public GroupEditEvent(String source, Date timestamp)
    {
        super(EventType.GROUP_EDIT, source, timestamp);
    }
}
