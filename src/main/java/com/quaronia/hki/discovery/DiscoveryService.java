/*
 * Contract for a local-network device search: start and stop it, list found devices by
 * configuration state, and register listeners for new ones.
 */
package com.quaronia.hki.discovery;

public interface DiscoveryService {

    void startDiscovery();

    void stopDiscovery();

    boolean isDiscoveryStarted();

    Service[] getUnconfiguredDevices();

    Service[] getConfiguredDevices();

    Service[] getDiscoveredDevices();

    public void addServiceDiscoveredListener(ServiceDiscoveredListener listener);
}
