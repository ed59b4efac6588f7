/*
 * Common base for all parsed events, holding the event type, the source, an optional target and
 * the timestamp. Subclasses fix the type in their constructors and add their own payload fields.
 */
package com.quaronia.hki.protocol.events;

import java.io.Serializable;
import java.util.Date;

public abstract class Event implements Serializable
{

    EventType type;
    String source;
    Date timestamp;

    public EventType getType() {
		return type;
	}

	public String getSource() {
		return source;
	}

	public Date getTimestamp() {
		return timestamp;
	}
	
    protected Event(EventType type, String source, Date timestamp)
    {
        this.type = type;
        this.source = source;
        this.timestamp = timestamp;
    }
    
    /**
     * Used only by events that name a target, such as UserEditEvent; the three-argument
     * constructor leaves the target null.
     */
    protected Event(EventType type, String source, String target, Date timestamp)
    {
    	this(type,source, timestamp);
        this.target = target;
    }

    public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * The only base field with a setter, so it can still be changed after construction.
	 */
	private String target;
}
