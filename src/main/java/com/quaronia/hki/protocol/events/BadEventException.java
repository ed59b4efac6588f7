/*
 * Checked exception carrying the reason an event text could not be turned into an Event.
 */
package com.quaronia.hki.protocol.events;

@SuppressWarnings("serial")
public class BadEventException extends Exception {

	public BadEventException(String msg) {
		super(msg);
	}
}
