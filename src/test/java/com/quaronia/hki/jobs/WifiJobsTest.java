/*
 * Checks how the plug-in reacts to Wi-Fi changes and dropped or faulty device connections. It
 * covers connected and disconnected events, failing pending commands, discovery starting again,
 * the socket reader ending, timeouts and unparsable replies.
 */
package com.quaronia.hki.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quaronia.hki.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WifiJobsTest extends HostTest {

	@Test
	public void wifiDisconnectedTellsJsWhichDevicesWentAway() throws Exception {
		session();
		assertEquals(MAC, event("connected").getString("mac"));
		host.wifi(false);
		assertEquals(MAC, event("disconnected").getString("mac"));
	}

	@Test
	public void wifiDisconnectedFailsPendingCommandsAndLaterCallsGoThroughTheCloud() throws Exception {
		String password = session();
		host.device.silent = true;
		// exec returns the callback ID without waiting, so the command can still be pending when
		// Wi-Fi drops.
		String pending = host.exec("status", "[\"" + MAC + "\"]");
		// The pause lets the command reach the silent device before Wi-Fi goes off.
		Thread.sleep(1000);
		host.wifi(false);
		// Losing Wi-Fi fails the pending command with TIMEOUT within one second.
		assertEquals("{\"code\":\"TIMEOUT\"}", host.await(pending, 1000).message);
		host.device.silent = false;
		ok("connect", MAC, "admin", password);
		ok("status", MAC);
	}

	@Test
	public void wifiCompletedRestartsDiscovery() throws Exception {
		host.wifi(false);
		// Events from the first discovery are cleared, so the awaits below only accept events that
		// come after Wi-Fi returns.
		host.clearEvents();
		host.wifi(true);
		assertEquals(MAC, event("configuredDeviceFound").getJSONObject("service").getString("mac"));
		assertEquals(Host.UNCONFIGURED_MAC, event("unconfiguredDeviceFound").getJSONObject("service").getString("mac"));
	}

	@Test
	public void aConnectionTheDeviceClosesEndsItsReaderAndIsOpenedAgain() throws Exception {
		session();
		List<Thread> readers = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Socket reader threads are found by name, which includes the device MAC.
			if (thread.getName().equals("Socket reader thread " + MAC)) readers.add(thread);
		}
		assertFalse(readers.isEmpty());
		host.device.dropClients();
		for (Thread reader : readers) {
			// Each reader must end within 5 seconds after the device closes its clients. A later
			// status call must still succeed.
			reader.join(5000);
			assertFalse(reader.isAlive());
		}
		ok("status", MAC);
	}

	@Test
	public void unansweredCommandsTimeOut() throws Exception {
		session();
		host.device.silent = true;
		// A device that never replies gives TIMEOUT.
		assertEquals("{\"code\":\"TIMEOUT\"}", call("status", MAC).message);
	}

	@Test
	public void unparsableRepliesAreBadResponses() throws Exception {
		session();
		host.device.garbled = true;
		// A reply that can't be parsed gives BAD_RESPONSE.
		assertEquals("{\"code\":\"BAD_RESPONSE\"}", call("status", MAC).message);
	}
}
