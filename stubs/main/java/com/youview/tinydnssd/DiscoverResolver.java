/*
 * Stand-in for the tinydnssd library (no registry serves it): only the members the plug-in calls,
 * written for this project. It browses one service type through jmdns on the Wi-Fi address and
 * reports the resolved services, keyed by instance name, after every change.
 */
package com.youview.tinydnssd;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class DiscoverResolver {

	public interface Listener {
		void onServicesChanged(Map<String, MDNSDiscover.Result> services);
	}

	private final Context context;
	private final String serviceType;
	private final Listener listener;
	private final Map<String, MDNSDiscover.Result> services = new HashMap<String, MDNSDiscover.Result>();
	private JmDNS jmdns;

	/**
	 * @param serviceType for example "_nap._tcp."; the ".local." domain is added
	 */
	public DiscoverResolver(Context context, String serviceType, Listener listener) {
		this.context = context;
		this.serviceType = serviceType.endsWith(".") ? serviceType + "local." : serviceType + ".local.";
		this.listener = listener;
	}

	public synchronized void start() {
		if (jmdns != null) return;
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			int ip = wifi.getConnectionInfo().getIpAddress();
			byte[] bytes = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
			jmdns = JmDNS.create(InetAddress.getByAddress(bytes), "tinydnssd");
			jmdns.addServiceListener(serviceType, new ServiceListener() {
				public void serviceAdded(ServiceEvent event) {
				}

				public void serviceRemoved(ServiceEvent event) {
					changed(event.getName(), null);
				}

				public void serviceResolved(ServiceEvent event) {
					changed(event.getName(), toResult(event.getInfo()));
				}
			});
		} catch (Exception e) {
			Log.e("tinydnssd", "Discovery of " + serviceType + " failed", e);
		}
	}

	public synchronized void stop() {
		if (jmdns == null) return;
		try {
			jmdns.close();
		} catch (Exception e) {
			Log.e("tinydnssd", "Closing discovery failed", e);
		}
		jmdns = null;
		synchronized (services) {
			services.clear();
		}
	}

	private void changed(String name, MDNSDiscover.Result result) {
		Map<String, MDNSDiscover.Result> snapshot;
		synchronized (services) {
			if (result == null) {
				services.remove(name);
			} else {
				services.put(name, result);
			}
			snapshot = Collections.unmodifiableMap(new HashMap<String, MDNSDiscover.Result>(services));
		}
		listener.onServicesChanged(snapshot);
	}

	private static MDNSDiscover.Result toResult(ServiceInfo info) {
		MDNSDiscover.Result result = new MDNSDiscover.Result();
		result.name = info.getName();
		result.type = info.getType();
		result.port = info.getPort();
		Inet4Address[] addresses = info.getInet4Addresses();
		result.address = addresses.length > 0 ? addresses[0].getHostAddress() : null;
		for (Enumeration<String> names = info.getPropertyNames(); names.hasMoreElements(); ) {
			String key = names.nextElement();
			result.txt.dict.put(key, info.getPropertyString(key));
		}
		return result;
	}
}
