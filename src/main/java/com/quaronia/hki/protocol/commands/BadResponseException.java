/*
 * Checked exception for a reply that cannot be parsed or mapped to a response class, optionally
 * tagged with the id of the command it answers.
 */
package com.quaronia.hki.protocol.commands;

public class BadResponseException extends Exception {
	String commandId;

	public String getCommandId() {
		return commandId;
	}

	/**
	 * commandId stays null here, as when the raw XML itself fails to parse.
	 */
	public BadResponseException(String message) {
	    super(message);
    }
	public BadResponseException(String commandId, String message) {
	    super(message);
        this.commandId= commandId;
    }
}
