/*
 * Finds devices on the current Wi-Fi network through JmDNS multicast DNS by browsing four service
 * types. Resolved services go into a concurrent set, are sorted by type into unconfigured and
 * configured devices, are reported to the plugin as JSON events and are passed to registered
 * listeners. startDiscovery ties a JmDNS instance to the current SSID and restarts it when the
 * network changes. A multicast lock is acquired before the instance is created and released after
 * it is closed. The start, stop and state methods are synchronized, so changes to that instance
 * are serialized.
 */
package com.quaronia.hki.discovery;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.quaronia.hki.Plugin;
import com.quaronia.hki.model.Constants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.constants.DNSConstants;

public class JmDNSDiscoveryService implements Constants, ServiceListener, DiscoveryService {

    /**
     * Receives the device-found events as JSON.
     */
    private Plugin plugin;
    private WifiManager wifiManager;
    private WifiManager.MulticastLock lock;
    /**
     * Null while no search runs; startDiscovery creates it and stopDiscovery sets it back to null
     * after closing it.
     */
    private JmDNS jmdns = null;
    /**
     * Network the running search was started on; startDiscovery compares it with the current one
     * to decide whether to restart.
     */
    private String currentSSID;

    private boolean discoveryStarted = false;
    /**
     * Concurrent, so the getters can iterate while serviceResolved and serviceRemoved change it.
     */
    private Set<Service> discoveredServices = Collections.newSetFromMap(new ConcurrentHashMap<Service, Boolean>());
    /**
     * Only ever added to, through addServiceDiscoveredListener.
     */
    private Set<ServiceDiscoveredListener> listeners = new HashSet<ServiceDiscoveredListener>();

    public JmDNSDiscoveryService(final Plugin plugin, final WifiManager wifiManager) {
        this.plugin = plugin;
        this.wifiManager = wifiManager;
        lock = wifiManager.createMulticastLock("ZeroConfPluginLock");
        // Reference counted, so every acquire needs a release. The lock is acquired only when
        // jmdns is created and released when it is closed or could not be created.
        lock.setReferenceCounted(true);
        // Set before any JmDNS instance is created; the log below prints DNSConstants.DNS_TTL to
        // show the value in effect.
        System.setProperty("net.dns.ttl", "30");

        if (Plugin.DEBUG) {
            Log.d("NHK-Plugin", "Using DNS_TTL = " + DNSConstants.DNS_TTL);
        }
    }

    // SSID of the current connection, or its BSSID when the SSID is empty
    private String getCurrentSSID() {
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        return (ssid == null || ssid.trim().length() == 0) ? wifiInfo.getBSSID() : ssid;
    }


    /*
    * ServiceListener
    */
    public void serviceAdded(final ServiceEvent event) {
        // Only logs; a service is stored once serviceResolved receives it.
        if (Plugin.DEBUG) {
            Log.d("NHK-Plugin", "### Service Added: " + event.getName());
        }
    }

    public void serviceRemoved(final ServiceEvent event) {
        if (Plugin.DEBUG) {
            Log.d("NHK-Plugin", "### Service Removed: " + event.getName() + " >>>>>>>>>>>> " + event.getInfo());
        }
        // The removal works only if this new Service is equal to the stored one.
        final Service service = new Service(event.getInfo());
        if (discoveredServices.contains(service)) {
            discoveredServices.remove(service);
        }
    }

    @Override
    public void serviceResolved(final ServiceEvent event) {
        final Service service = new Service(event.getInfo());
        // A service without a MAC or address is ignored entirely: it is not stored, not reported
        // and not passed to listeners.
        if (service.getMac() == null || service.getAddress() == null) {
            return;
        }
        if (Plugin.DEBUG) {
            Log.d("NHK-Plugin", "### Service Resolved: " + service.getName() + " (" + service.getType() + ") --> " + service.getMac() + " listening at " + service.getAddress());
        }
        // Removing first lets the fresh Service replace an equal older entry, since Set.add keeps
        // the existing element.
        if (discoveredServices.contains(service)) {
            discoveredServices.remove(service);
        }
        discoveredServices.add(service);

        // The type picks the event to fire. Every resolved service is passed to listeners; _hap
        // ones that fail the sf/md test are not kept as discovered.
        if (event.getType().equals("_mfi-config._tcp.local.") || event.getType().equals("_wnc-config._tcp.local.")) {

            // Controller is still unconfigured if it is a _mfi-config._tcp.local. or
            // _wnc-config._tcp.local. service
            plugin.fireUnconfiguredDeviceFoundEvent(service.toJSON());

        } else if (event.getType().equals("_hap._tcp.local.")) {

            // Only services with key "sf" set to "1" and key "md" starting with "Nice Spa -" count as configured
            String sf = event.getInfo().getPropertyString("sf");
            String md = event.getInfo().getPropertyString("md");
            // For example, sf "1" with md "Nice Spa - X" is reported as configured, while sf "0"
            // or a missing md removes the service again.
            if (sf != null && sf.equals("1") && md != null && md.startsWith("Nice Spa -")) {
                plugin.fireConfiguredDeviceFoundEvent(service.toJSON());
            } else {
                discoveredServices.remove(service);
            }

        } else if (event.getType().equals("_nap._tcp.local.")) {

            // We found a GW identified by _nap._tcp.local. service
            plugin.fireConfiguredDeviceFoundEvent(service.toJSON());
        }

        for (final ServiceDiscoveredListener listener : listeners) {
            listener.onServiceFound(service);
        }
    }

    /**
     * Builds a new array on each call, so later changes to discoveredServices are not reflected in
     * it.
     */
    public Service[] getUnconfiguredDevices() {
        final Set<Service> services = new HashSet<Service>();
        for (final Service service : discoveredServices) {
            // Matching is by type only; _hap services that fail the sf/md test are not kept.
            if (service.getType().contains("_mfi-config._tcp.local.") || service.getType().contains("_wnc-config._tcp.local.")) {
                services.add(service);
            }
        }
        return services.toArray(new Service[services.size()]);
    }

    public Service[] getConfiguredDevices() {
        final Set<Service> services = new HashSet<Service>();
        for (final Service service : discoveredServices) {
            // The _hap entries here have all passed the sf/md test, because failing ones were
            // removed when resolved.
            if (service.getType().contains("_nap._tcp.local.") || service.getType().contains("_hap._tcp.local.")) {
                services.add(service);
            }
        }
        return services.toArray(new Service[services.size()]);
    }

    public Service[] getDiscoveredDevices() {
        // Snapshot of every stored service, of any type.
        return discoveredServices.toArray(new Service[discoveredServices.size()]);
    }


    /*
    * DiscoveryService
    */
    public synchronized void startDiscovery() {
        // There are three cases. Running on the same SSID does nothing. Running on another SSID,
        // or with none recorded, stops and restarts, e.g. when moving from network A to network B.
        // Not running starts a fresh search.
        final String currentSSID = getCurrentSSID();
        if (discoveryStarted && (this.currentSSID != null && this.currentSSID.equals(currentSSID))) {
            if (Plugin.DEBUG) {
                Log.d("NHK-Plugin", "Discovery service already started on " + currentSSID);
            }
            return;
        } else if (discoveryStarted) {
            stopDiscovery();
            this.currentSSID = currentSSID;
            if (Plugin.DEBUG) {
                Log.d("NHK-Plugin", "Re-starting discovery service on " + currentSSID);
            }
        } else {
            this.currentSSID = currentSSID;
            if (Plugin.DEBUG) {
                Log.d("NHK-Plugin", "Starting discovery service on " + currentSSID);
            }
        }

        try {
            // An instance that is still present is reused, so the lock is acquired only when a new
            // one is created.
            if (jmdns == null) {
                lock.acquire();
                // Binds to the Wi-Fi IPv4 address from getLocalIpAddress.
                jmdns = JmDNS.create(getLocalIpAddress(), "nhk-android");
            }

            // Drops results from the previous network before listening again.
            discoveredServices.clear();
            // stopDiscovery removes the same four types, so a type added here must be removed
            // there too.
            for (final String type : new String[]{"_mfi-config._tcp.local.", "_wnc-config._tcp.local.", "_nap._tcp.local.", "_hap._tcp.local."}) {
                jmdns.addServiceListener(type, this);
            }
            discoveryStarted = true;

        } catch (Exception e) {
            Log.e("NHK-Plugin", e.getMessage(), e);
            // jmdns was not created: release the lock acquired for it
            if (jmdns == null && lock.isHeld()) lock.release();
            discoveryStarted = false;
        }
    }

    public synchronized void stopDiscovery() {
        // When not running, nothing happens apart from resetting the flag.
        if (discoveryStarted) {
            if (Plugin.DEBUG) {
                Log.d("NHK-Plugin", "Stopping discovery service on " + currentSSID);
            }

            try {
                for (final String type : new String[]{"_mfi-config._tcp.local.", "_wnc-config._tcp.local.", "_nap._tcp.local.", "_hap._tcp.local."}) {
                    jmdns.removeServiceListener(type, this);
                }
                jmdns.close();
                jmdns = null;
                lock.release();

            } catch (IOException ioe) {
                Log.e("NHK-Plugin", ioe.getMessage(), ioe);
            }
        }
        discoveryStarted = false;
    }

    public synchronized boolean isDiscoveryStarted() {
        return discoveryStarted;
    }


    /*
    * Private methods
    */
    private InetAddress getLocalIpAddress() {
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        String ipString = String.format(Locale.ENGLISH, "%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));

        InetAddress addr = null;
        try {
            addr = InetAddress.getByName(ipString);
        } catch (UnknownHostException e) {
            Log.e("NHK-Plugin", "UnknownHostException on getLocalIpAddress()", e);
        }

        // Null when the lookup fails.
        return addr;
    }

    public static boolean isIPv4Address(final String ip) {
        Pattern IP_PATTERN = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");
        return IP_PATTERN.matcher(ip).matches();
    }

    /**
     * Registering the same listener twice has no effect.
     */
    public void addServiceDiscoveredListener(final ServiceDiscoveredListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

}
