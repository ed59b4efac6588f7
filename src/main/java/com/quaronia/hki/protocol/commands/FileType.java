/*
 * The two kinds of file a FILE reply may declare, matched by exact name from its Type text.
 */
package com.quaronia.hki.protocol.commands;

public enum FileType {

	FIRMWARE_NHK,
	FIRMWARE_HK;
}
