/*
 * Holds the controller's own state as plain text plus two optional lists, and renders it as JSON.
 * The three getters hand back the clock, DST and zone text unparsed, so any conversion is left to
 * the caller. Settings and commands appear in the JSON only when they are non-null.
 */
package com.quaronia.hki.model;

import com.quaronia.hki.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The controller itself: its clock, zone and DST, versions, and its settings and commands.
 */
public class Interface implements Jsonable {
	private String date;
	private String zone;
	private String dst;
	private String versionHW;
	private String versionFW;
	private String serialNr;
	private String manuf;
	private String prod;
	private List<Property> settings;
	private List<Property> commands;

	public Interface(String date, String zone, String dst, String versionHW, String versionFW, String serialNr,
			String manuf, String prod, List<Property> settings, List<Property> commands) {
		this.date = date;
		this.zone = zone;
		this.dst = dst;
		this.versionHW = versionHW;
		this.versionFW = versionFW;
		this.serialNr = serialNr;
		this.manuf = manuf;
		this.prod = prod;
		this.settings = settings;
		this.commands = commands;
	}

	/**
	 * The Date text, in the form Utils.parseUTCTimestamp reads.
	 */
	public String getDateUTC() {
		// Returns the stored text as is; no parsing or conversion happens here.
		return date;
	}

	public String getDst() {
		return dst;
	}

	/**
	 * The zone text, under a name that differs from the field's.
	 */
	public String getTimezone() {
		return zone;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("date", date);
		// Null scalar values remove their keys, so missing fields do not appear in the JSON.
		json.put("zone", zone);
		json.put("dst", dst);
		json.put("versionHW", versionHW);
		json.put("versionFW", versionFW);
		json.put("serialNr", serialNr);
		json.put("manuf", manuf);
		json.put("prod", prod);
		// The lists are optional; a null list leaves its key out entirely.
		if (settings != null) json.put("settings", Utils.toJsonArray(settings));
		if (commands != null) json.put("commands", Utils.toJsonArray(commands));
		return json;
	}
}
