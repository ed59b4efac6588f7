/*
 * Forwards parsed events to the Plugin by choosing, from the runtime class of the event, which
 * fire method to call and which getters to pass it. EventParser builds the events and this class
 * delivers them, so one parsed Event leads to at most one plugin callback.
 */
package com.quaronia.hki.protocol.events;

import com.quaronia.hki.Plugin;
import com.quaronia.hki.model.Constants;

public class EventHandler implements Constants
{
    private Plugin plugin;

    public EventHandler(Plugin plugin)
    {
        this.plugin = plugin;
    }

    /**
     * Synchronized, so events dispatched from several threads reach the plugin one at a time. An
     * event whose class matches none of the branches is dropped without error.
     */
    synchronized public void dispatchEvent(Event evt)
    {

        if (evt instanceof ChangeEvent)
        {
            ChangeEvent event = (ChangeEvent) evt;
            plugin.fireDeviceChangeStateEvent(event.getSource(), event.getDeviceId(), event.getStatus(), event.getObstruct());

        }
        else if (evt instanceof UserNewEvent)
        {
            UserNewEvent event = (UserNewEvent) evt;
            plugin.fireUserNewEvent(event.getUsername());
        }
        
        else if (evt instanceof UserEditEvent)
        {
        	UserEditEvent event = (UserEditEvent) evt;
            plugin.fireUserEditEvent(event.getSource(), event.getTarget());
        }
        
        else if (evt instanceof RemotecontrolEvent)
        {
        	RemotecontrolEvent event = (RemotecontrolEvent) evt;
            // The remote-control payload is passed in this order: acquire status, attributes in,
            // attributes out, manufacturer protocol, device address.
            plugin.fireRemotecontrolEvent(event.getSource(),  event.getAcquireStatus(),  event.getAttributesIN(),  event.getAttributesOUT(),  event.getManufProt(),  event.getDeviceAddress());
        }
        
        else if (evt instanceof TableChangeEvent)
        {
        	TableChangeEvent event = (TableChangeEvent) evt;
            plugin.fireTableChangeEvent(event.getSource(), event.getTable(), event.getVersion());
        }
        else if (evt instanceof GroupEditEvent)
        {
        	// A GroupEditEvent has no payload, so the callback takes no arguments, and the event's
        	// source and timestamp are not passed on.
        	plugin.fireGroupEditEvent();
        }
    }
    
}
