package com.quaronia.hki.protocol.commands;

/**
 * Callback for replies. onError gets only the command id.
 */
public interface CommandResponseListener {
	void onResponseReceived(CommandResponse response);
	void onError(String id);
}
