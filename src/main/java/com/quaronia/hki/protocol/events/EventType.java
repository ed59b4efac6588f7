package com.quaronia.hki.protocol.events;

/**
 * Names the event kinds EventParser accepts, which are matched against the type attribute of an
 * event's root element.
 */
public enum EventType
{
    CHANGE, USER_NEW, USER_EDIT, GROUP_EDIT, TABLE_CHANGE, BINDING;

    /**
     * Matches the exact, case-sensitive constant name through a chain of equals checks. For
     * example, "change" throws IllegalArgumentException, and a null argument throws
     * NullPointerException from the first equals call.
     */
    public static EventType fromString(String str)
    {
        if (str.equals("CHANGE"))
        {
            return CHANGE;
        }
        else if (str.equals("USER_NEW"))
        {
        	return USER_NEW;
        }
        else if (str.equals("USER_EDIT"))
        {
        	return USER_EDIT;
        }
        else if (str.equals("GROUP_EDIT"))
        {
        	return GROUP_EDIT;
        }
        else if (str.equals("TABLE_CHANGE"))
        {
        	return TABLE_CHANGE;
        }
        else if (str.equals("BINDING"))
        {
        	return BINDING;
        }
        else
        {
            throw new IllegalArgumentException("Bad event type: " + str);
        }
    }
}
