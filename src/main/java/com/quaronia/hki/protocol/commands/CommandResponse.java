/*
 * Base for every parsed reply. The constructor copies the root's id, source and type attributes.
 * Subclasses then read their own child elements, and each must define processResponse to apply the
 * reply to a ConnectionContext.
 */
package com.quaronia.hki.protocol.commands;

import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.model.Jsonable;
import com.quaronia.hki.xml.Element;

import java.io.Serializable;

public abstract class CommandResponse implements Serializable, Jsonable {

	protected String id;
	protected String source;
	protected CommandType type;
	
	public String getId() {
		return id;
	}

	public String getSource() {
		return source;
	}

	public CommandType getType() {
		return type;
	}

	protected CommandResponse(Element root) {
		this.id = root.getAttribute("id");
		this.source = root.getAttribute("source");
		// fromString throws IllegalArgumentException for an unknown type, so a subclass
		// constructor fails here before it reads any of its own fields.
		this.type = CommandType.fromString(root.getAttribute("type"));
	}

	public abstract void processResponse(ConnectionContext context);
}
