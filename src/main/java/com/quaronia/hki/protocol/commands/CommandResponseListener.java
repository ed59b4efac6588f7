package com.quaronia.hki.protocol.commands;

/**
 * Callback for replies. onError gets the error code or message instead of a reply.
 */
public interface CommandResponseListener {
	void onResponseReceived(CommandResponse response);
	void onError(String error);
}
