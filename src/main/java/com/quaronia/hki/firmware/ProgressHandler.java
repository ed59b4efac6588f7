package com.quaronia.hki.firmware;

/**
 * Interface for firmware upgrader progress handler.
 * 
 * @see FirmwareUpgrader
 */
public interface ProgressHandler {

	/**
	 * Called by progress handler to notify as to 
	 * the progress of an upgrade.
	 * @param percentCompleted percentage of the firmware upload completed
	 */
	void percentCompleted(int percentCompleted);
	
	/**
	 * Called by progress handler to notify when an error occurred 
	 * during firmware upgrade.
	 * @param message Error message
	 */
	void error(String message);
}
