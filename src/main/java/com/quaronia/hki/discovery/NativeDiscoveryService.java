/*
 * Finds devices on the current Wi-Fi network by running three mDNS resolvers, one per service
 * type, and keeps resolved services in a shared concurrent set. startDiscovery records the network
 * name and starts the resolvers, and a later call restarts them only when that name has changed,
 * first clearing services found on the previous network. Each resolver callback stores the
 * service, notifies registered listeners, then fires an unconfigured-device event for the
 * mfi-config type or a configured-device event for the nap and hap types. The query methods read
 * that set, filter it by service type string, and start discovery themselves when it is not
 * running.
 */
package com.quaronia.hki.discovery;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.quaronia.hki.Plugin;
import com.youview.tinydnssd.DiscoverResolver;
import com.youview.tinydnssd.MDNSDiscover;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Discovery service.
 * 
 * Discovers devices in the vicinity by browsing for the `mfi-config`,
 * `nap` and `hap` mDNS service types.
 *
 */
public class NativeDiscoveryService implements DiscoveryService {

	private static final String TAG = "NHK-Plugin";

	/**
	 * Receives the device-found events raised by the resolver callbacks.
	 */
	private Plugin plugin;
	
	private Context context;
	/**
	 * Replaced by a new resolver on every start, so stopDiscovery only stops the resolvers from
	 * the latest run.
	 */
	private DiscoverResolver mfiResolver;
	private DiscoverResolver napResolver;
	private DiscoverResolver hapResolver;
	
	private boolean discoveryStarted = false;
	/**
	 * Network identity of the running discovery, which startDiscovery compares against the live
	 * value to decide whether a restart is needed.
	 */
	private String currentSSID; 
	private Set<ServiceDiscoveredListener> listeners = new HashSet<ServiceDiscoveredListener>();
	
	// All services discovered so far
	private Set<Service> discoveredServices = Collections.newSetFromMap(new ConcurrentHashMap<Service, Boolean>());
	
	/**
	 * Nothing is started here; the context is used later for the Wi-Fi system service and to build
	 * each resolver.
	 */
	public NativeDiscoveryService(Plugin plugin, Context context) {
		this.plugin = plugin;
		this.context = context;

	}
	
	/* (non-Javadoc)
	 * @see com.quaronia.hki.discovery.DiscoveryService#addServiceDiscoveredListener(com.quaronia.hki.discovery.ServiceDiscoveredListener)
	 */
	@Override
	public void addServiceDiscoveredListener(ServiceDiscoveredListener listener) {
		// Duplicate registrations are ignored, so a listener registered twice is still called once
		// per found service.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Returns the current SSID on which devices are discovered
	 */
	private String getCurrentSSID() {
		WifiManager wifiManager = ((WifiManager) context.getSystemService( Context.WIFI_SERVICE ));
		
		WifiInfo info = wifiManager.getConnectionInfo();		
		String ssid = info.getSSID();
		// A null or blank SSID falls back to the BSSID, so the comparison in startDiscovery still
		// has a network identity to work with.
		if (ssid == null || ssid.trim().length() == 0) {
			ssid = info.getBSSID();
		}
		return ssid;
	}
	
	/* (non-Javadoc)
	 * @see com.quaronia.hki.discovery.DiscoveryService#startDiscovery()
	 */
	@Override
	public synchronized void startDiscovery() {
		String ssid = this.getCurrentSSID();
		
		// On the same network the running resolvers and collected services are kept as they are,
		// and any other value, including null, leads to a full restart.
		if (discoveryStarted) {
			if (this.currentSSID != null && this.currentSSID.equals(ssid)) {
				// Same network, no need to restart discovery
				return;
			} else {
				stopDiscovery();
				this.currentSSID = ssid;
				if (Plugin.DEBUG) Log.d(TAG, "Re-starting discovery service on " + ssid);
			}
		} else {
			this.currentSSID = ssid;
			if (Plugin.DEBUG) Log.d(TAG, "Starting discovery service on " + ssid);
		}
		
		// Drops services found on the previous network.
		discoveredServices.clear();
		discoverMfiType();
		discoverNapType();
		discoverHapType();
		
		// Set only after all three resolvers have been started.
		discoveryStarted = true;
	}
	
	@Override
	public synchronized void stopDiscovery() {
		if (discoveryStarted) {
			if (Plugin.DEBUG) Log.d(TAG, "Stopping discovery service on " + currentSSID);
			
			if (mfiResolver != null) {
				mfiResolver.stop();
			}
			if (napResolver != null) {
				napResolver.stop();
			}
			if (hapResolver != null) {
				hapResolver.stop();
			}

		}
		// Cleared even when discovery was not running, so repeated stop calls do nothing more.
		discoveryStarted = false;
	}
	
	@Override
	public synchronized boolean isDiscoveryStarted() {
		return discoveryStarted;
	}

	@Override
	public Service[] getDiscoveredDevices() {
		// Returns a snapshot array, so later changes to the set do not show in it.
		return discoveredServices.toArray(new Service[discoveredServices.size()]);
	}
	
	@Override
	public Service[] getUnconfiguredDevices() {
		// When discovery is not running, it is started and the caller blocks for 5 seconds so the
		// resolvers can report; an interrupt ends the wait early and is swallowed.
		if (!discoveryStarted) {
			startDiscovery();
			try {Thread.sleep(5000);} catch (InterruptedException e) {}
		}
		
		Set<Service> ret = new HashSet<Service>();
		for (Service s : discoveredServices) {
			// A service counts as unconfigured when its type contains the mfi-config or wnc-config
			// type string.
			if (s.getType().contains("_mfi-config._tcp.") || s.getType().contains("_wnc-config._tcp.")) {
				ret.add(s);
			}
		}
		return ret.toArray(new Service[ret.size()]);
	}
	
	@Override
	public Service[] getConfiguredDevices() {
		if (!discoveryStarted) {
			startDiscovery();
			try {Thread.sleep(5000);} catch (InterruptedException e) {}
		}
		
		Set<Service> ret = new HashSet<Service>();
		for (Service s : discoveredServices) {
			// A service counts as configured when its type contains the nap or hap type string.
			if (s.getType().contains("_nap._tcp.") || s.getType().contains("_hap._tcp.")) {
				ret.add(s);
			}
		}
		return ret.toArray(new Service[ret.size()]);
	}
	
	/**
	 * Start searching for `mfi-config` service types
	 */
	private void discoverMfiType() {
		if (Plugin.DEBUG) Log.d(TAG, " discoverMfiType ");

		mfiResolver = new DiscoverResolver(context, "_mfi-config._tcp.",
				new DiscoverResolver.Listener() {
					@Override
					public void onServicesChanged(
							Map<String, MDNSDiscover.Result> services) {
						for (MDNSDiscover.Result result : services.values()) {
							Service service = new Service(result);
							// Results without both a MAC and an address are skipped and neither
							// stored nor announced.
							if (service.getMac() != null && service.getAddress() != null) {
								if (Plugin.DEBUG)	Log.d(TAG, "### Service resolved: " + service.getName() + " (" + service.getType() + ") --> " + service.getMac() + " listening at " + service.getAddress());
								// Set.add keeps an existing equal element, so removing it first
								// lets the set hold the newly resolved data for that service.
								if (discoveredServices.contains(service)) {
									discoveredServices.remove(service);
								}
								discoveredServices.add(service);
								for (ServiceDiscoveredListener listener : listeners) {
									listener.onServiceFound(service);
								}
								// Raised after the listeners, once per resolved service in every
								// change callback, so the same device can be reported several
								// times.
								plugin.fireUnconfiguredDeviceFoundEvent(service.toJSON());
							}
						}
					}
				});
		mfiResolver.start();
	}
	
	/**
	 * Start searching for `nap` service types
	 */
	private void discoverNapType() {
		if (Plugin.DEBUG) Log.d(TAG, " discoverNapType ");

		napResolver = new DiscoverResolver(context, "_nap._tcp.",
				new DiscoverResolver.Listener() {
					@Override
					public void onServicesChanged(
							Map<String, MDNSDiscover.Result> services) {
						for (MDNSDiscover.Result result : services.values()) {
							Service service = new Service(result);
							if (service.getMac() != null && service.getAddress() != null) {
								if (Plugin.DEBUG) Log.d(TAG, "### Service resolved: " + service.getName() + " (" + service.getType() + ") --> " + service.getMac() + " listening at " + service.getAddress());
								if (discoveredServices.contains(service)) {
									discoveredServices.remove(service);
								}
								discoveredServices.add(service);
								for (ServiceDiscoveredListener listener : listeners) {
									listener.onServiceFound(service);
								}
								plugin.fireConfiguredDeviceFoundEvent(service.toJSON());
							}
						}
					}
				});
		napResolver.start();
	}
	
	/**
	 * Start searching for `hap` service types
	 */
	private void discoverHapType() {
		if (Plugin.DEBUG) Log.d(TAG, " discoverHapType ");

		hapResolver = new DiscoverResolver(context, "_hap._tcp.",
				new DiscoverResolver.Listener() {
					@Override
					public void onServicesChanged(
							Map<String, MDNSDiscover.Result> services) {
						for (MDNSDiscover.Result result : services.values()) {
							Service service = new Service(result);
							if (service.getMac() != null && service.getAddress() != null) {
								if (Plugin.DEBUG) Log.d(TAG, "### Service resolved: " + service.getName() + " (" + service.getType() + ") --> " + service.getMac() + " listening at " + service.getAddress());
								// A hap service is stored and announced only when TXT key sf
								// equals "1" and md starts with the literal prefix; any other hap
								// service is logged here and then dropped.
								String sf = result.txt.dict.get("sf");
								String md = result.txt.dict.get("md");
								if (sf != null && sf.equals("1") && md != null && md.startsWith("Nice Spa -")) {
									if (discoveredServices.contains(service)) {
										discoveredServices.remove(service);
									}
									discoveredServices.add(service);
									for (ServiceDiscoveredListener listener : listeners) {
										listener.onServiceFound(service);
									}
									plugin.fireConfiguredDeviceFoundEvent(service.toJSON());
								}
							}
						}
					}
				});
		hapResolver.start();
	}
	
}
