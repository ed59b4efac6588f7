/*
 * Stand-in for the tinydnssd library (no registry serves it): only the members the plug-in calls,
 * written for this project. A Result is one resolved mDNS service.
 */
package com.youview.tinydnssd;

import java.util.HashMap;
import java.util.Map;

public class MDNSDiscover {

	/**
	 * The TXT record of a service, its keys and values.
	 */
	public static class TXT {
		public final Map<String, String> dict = new HashMap<String, String>();
	}

	/**
	 * A resolved service: instance name, type, IPv4 address (null when none), port and TXT.
	 */
	public static class Result {
		public String name;
		public String type;
		public String address;
		public int port;
		public final TXT txt = new TXT();
	}
}
