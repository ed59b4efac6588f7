package com.quaronia.hki.firmware;

/**
 * Interface for firmware upgrader progress handler.
 * 
 * @see FirmwareUpgrader
 */
public interface ProgressHandler {

	/**
	 * Called by progress handler to notify as to 
	 * télécharger rapport d'avancement durant une mise à niveau.
	 * @param percentCompleted %tage du firmware de téléchargement terminé
	 */
	void percentCompleted(int percentCompleted);
	
	/**
	 * Called by progress handler to notify when an error occurred 
	 * during firmware upgrade.
	 * @param message Error message
	 */
	void error(String message);
}
