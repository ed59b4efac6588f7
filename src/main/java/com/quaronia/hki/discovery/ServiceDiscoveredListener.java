package com.quaronia.hki.discovery;

/**
 * Interface implemented by services who are interested in 
 * service discovery.
 *
 */
public interface ServiceDiscoveredListener {

	/**
	 * Called by DiscoveryService when a service is discovered
	 * @param service
	 */
	void onServiceFound(Service service);
}
