/*
 * Wraps one mDNS result from either of two discovery libraries (a JmDNS ServiceInfo or a tinydnssd
 * result) into a single value type. Both constructors copy the name and type, take the MAC from
 * the first TXT key in MAC_KEYS that has a value, and record one address. The value can then be
 * turned into JSON for the JS side. Identity rests on name and type alone, so the MAC and address
 * do not affect equality.
 */
package com.quaronia.hki.discovery;

import android.util.Log;

import com.youview.tinydnssd.MDNSDiscover;

import java.net.Inet4Address;
import java.util.Map;

import javax.jmdns.ServiceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device service found by mDNS: its name, type, MAC (from the TXT record) and IPv4 address.
 * Two services are equal when name and type are.
 */
public class Service {
	/**
	 * Lookup order matters: when a record carries several of these keys, the earlier one wins.
	 */
	private static final String[] MAC_KEYS = {"mac", "id", "deviceid"};

	private String name;
	private String type;
	private String mac;
	private String address;

	public Service(ServiceInfo info) {
		this.name = info.getName();
		this.type = info.getType();
		for (String key : MAC_KEYS) {
			// Assigns only while mac is still null, so a TXT record with both id and deviceid
			// yields the id value; with none of the keys mac stays null.
			if (mac == null) mac = info.getPropertyString(key);
		}
		// Only the first IPv4 address is kept; with an empty array the address is null.
		Inet4Address[] addresses = info.getInet4Addresses();
		this.address = addresses.length > 0 ? addresses[0].getHostAddress() : null;
	}

	public Service(MDNSDiscover.Result result) {
		this.name = result.name;
		this.type = result.type;
		Map<String, String> txt = result.txt.dict;
		for (String key : MAC_KEYS) {
			if (mac == null) mac = txt.get(key);
		}
		// The address is taken as the result gives it, so here it may be null or any text the
		// library produced.
		this.address = result.address;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getMac() {
		return mac;
	}

	/**
	 * IPv4 address as text; null when unknown.
	 */
	public String getAddress() {
		return address;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
			json.put("type", type);
			json.put("mac", mac);
			json.put("address", address);
		} catch (JSONException e) {
			// On failure the error is logged and the partly filled object is still returned, so
			// callers never get null.
			Log.e("NHK-Plugin", "Service to JSON failed", e);
		}
		return json;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Service)) return false;
		Service other = (Service) o;
		// String.valueOf maps null to the text "null", so this never throws, and two services with
		// null names but equal types compare equal.
		return String.valueOf(name).equals(String.valueOf(other.name)) && String.valueOf(type).equals(String.valueOf(other.type));
	}

	@Override
	public int hashCode() {
		// Uses the same fields and the same null mapping as equals, so equal services hash alike.
		return String.valueOf(name).hashCode() * 31 + String.valueOf(type).hashCode();
	}
}
