/*
 * Lists every command and reply type. It converts the wire text of the type attribute into a
 * constant and tells which commands must be signed before sending.
 */
package com.quaronia.hki.protocol.commands;

public enum CommandType {
	CONFIG,
	CONNECT,
	PAIR,
	INFO,
	STATUS,
	STATUS_CORE,
	CHANGE,
	USER_NEW,
	USER_EDIT,
	GROUP_EDIT,
	GROUPS,
	PAIRINGS,
	CHECK,
	VERIFY,
	IDENTIFY,
	LOGS,
	FILE,
	IS_REGISTERED,
	TABLE_READ,
	TABLE_WRITE,
	AUTOMATION_BINDING,
	BINDING,
	RUN_COMMAND,
	ERROR;


	/**
	 * Matching is exact and case-sensitive, so "status" is rejected while "STATUS" gives STATUS. A
	 * null argument throws NullPointerException from the first equals. Every constant has a
	 * branch, and each returns the constant whose name equals the text.
	 */
	public static CommandType fromString(String string) {
		if (string.equals("CONFIG")) return CONFIG;
		if (string.equals("CONNECT")) return CONNECT;
		if (string.equals("PAIR")) return PAIR;
		if (string.equals("INFO")) return INFO;
		if (string.equals("STATUS")) return STATUS;
		if (string.equals("STATUS_CORE")) return STATUS_CORE;
		if (string.equals("CHANGE")) return CHANGE;
		if (string.equals("USER_NEW")) return USER_NEW;
		if (string.equals("USER_EDIT")) return USER_EDIT;
		if (string.equals("GROUP_EDIT")) return GROUP_EDIT;
		if (string.equals("GROUPS")) return GROUPS;
		if (string.equals("PAIRINGS")) return PAIRINGS;
		if (string.equals("CHECK")) return CHECK;
		if (string.equals("VERIFY")) return VERIFY;
		if (string.equals("IDENTIFY")) return IDENTIFY;
		if (string.equals("LOGS")) return LOGS;
		if (string.equals("FILE")) return FILE;
		if (string.equals("IS_REGISTERED")) return IS_REGISTERED;
		if (string.equals("TABLE_READ")) return TABLE_READ;
		if (string.equals("TABLE_WRITE")) return TABLE_WRITE;
		if (string.equals("BINDING")) return BINDING;
		if (string.equals("RUN_COMMAND")) return RUN_COMMAND;
		if (string.equals("AUTOMATION_BINDING")) return AUTOMATION_BINDING;
		if (string.equals("ERROR")) return ERROR;
		throw new IllegalArgumentException("Bad command type: " + string);
	}

	/**
	 * Returns true if a command requires to be signed
	 */
	public boolean needsSign() {
		// Exactly five constants return false: CONFIG, PAIR, CONNECT, IDENTIFY and VERIFY. Every
		// other constant, ERROR included, returns true, so a newly added constant is signed unless
		// it is listed here.
		return this != CONFIG &&
				this != PAIR &&
				this != CONNECT &&
				this != IDENTIFY &&
				this != VERIFY;
	}
}
