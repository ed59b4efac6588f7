/*
 * Holds an outgoing command's id, target, type, protocol and XML body, set once by the constructor
 * and read through getters. toString shows only the id and type, so id "7" with type STATUS prints
 * "#7 (STATUS)".
 */
package com.quaronia.hki.protocol.commands;

@SuppressWarnings("UnusedDeclaration")
public class Command {
	String id;
	String target;
	CommandType type;
	String protocol;
	String xml;

	public String getId() {
		return id;
	}

	public String getTarget() {
		return target;
	}

	public CommandType getType() {
		return type;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getXml() {
		return xml;
	}

	public Command(String id, String target, CommandType type, String protocol, String xml) {
		this.id = id;
		this.target = target;
		this.type = type;
		this.protocol = protocol;
		this.xml = xml;
	}
	
	@Override
	public String toString() {
		return "#" + id + " (" + type + ")";
	}
}
