/*
 * Event of type TABLE_CHANGE that names one table and its version, both taken as strings from the
 * id and ver attributes.
 */
package com.quaronia.hki.protocol.events;

import java.util.Date;

public class TableChangeEvent extends Event {

	public String getTable() {
		return table;
	}

	public String getVersion() {
		return version;
	}

	private String table;
	private String version;
	
    public TableChangeEvent(String source, Date timestamp, String table, String version)
    {
        super(EventType.TABLE_CHANGE, source, timestamp);
        
        this.table = table;
        this.version = version;
    }
}
