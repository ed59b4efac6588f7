/*
 * Builds jmDNS service records by hand to check how Service reads the device MAC and address from
 * a record. It also checks that Services compare equal by name and type alone. The MAC is expected
 * from whichever TXT key is present, under "deviceid", "mac" or "id".
 */
package com.quaronia.hki.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jmdns.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	/**
	 * One TXT entry holding the MAC under the given key, on port 443.
	 */
	private static ServiceInfo info(String name, String key, String mac) {
		Map<String, String> txt = new HashMap<String, String>();
		txt.put(key, mac);
		return ServiceInfo.create("_nap._tcp.local.", name, 443, 0, 0, txt);
	}

	@Test
	public void readsMacAndAddressAndIsEqualByNameAndType() throws Exception {
		ServiceInfo withAddress = info("gw", "deviceid", "AA:BB");
		// ServiceInfo.create gives a record with no address, so the private addAddress is called
		// through reflection to attach one.
		java.lang.reflect.Method add = withAddress.getClass().getDeclaredMethod("addAddress", java.net.Inet4Address.class);
		add.setAccessible(true);
		add.invoke(withAddress, InetAddress.getByName("127.0.0.9"));
		Service service = new Service(withAddress);
		assertEquals("AA:BB", service.getMac());
		assertEquals("127.0.0.9", service.getAddress());
		assertEquals("127.0.0.9", service.toJSON().getString("address"));

		Service fresh = new Service(info("gw", "mac", "CC:DD"));
		assertNull(fresh.getAddress());
		assertEquals("CC:DD", fresh.getMac());
		Set<Service> set = new HashSet<Service>();
		set.add(service);
		// The set shrinks to zero even though fresh has another MAC and no address, so equality
		// and hashing rest on name and type only.
		set.remove(fresh);
		assertEquals(0, set.size());
		set.add(new Service(info("other", "id", "EE")));
		assertEquals("EE", set.iterator().next().getMac());
	}
}
