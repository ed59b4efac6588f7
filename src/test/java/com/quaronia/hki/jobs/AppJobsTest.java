/*
 * Runs app-level jobs through the host: picking the accessory type, reading the controller ID and
 * SSID, and listing configured and unconfigured devices found over mDNS. A second JmDNS responder
 * on its own loopback address adds HAP services, so the test can check which of them the
 * configured list keeps.
 */
package com.quaronia.hki.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quaronia.hki.Host;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.Test;

import stubs.CloudStub;

public class AppJobsTest extends HostTest {

	@Test
	public void setAccessoryTypePicksTheGatewayTheCloudCallsUse() throws Exception {
		CloudStub otherGateway = new CloudStub("127.0.0.6");
		try {
			host.exec("setAccessoryType", "[\"OTHER\"]");
			assertFalse(call("isReachableByCloud", MAC).json().getBoolean("isRegistered"));
			host.exec("setAccessoryType", "[\"IT4WIFI\"]");
			assertTrue(call("isReachableByCloud", MAC).json().getBoolean("isRegistered"));
		} finally {
			otherGateway.close();
		}
	}

	@Test
	public void getControllerIdIsTheAndroidIdCutTo19() throws Exception {
		// The answer is a JSON string, hence the quotes. The expected ID is 19 characters long.
		assertEquals("\"0123456789abcdef012\"", call("getControllerID").message);
	}

	@Test
	public void getCurrentSsidWhileTheSupplicantIsCompleted() throws Exception {
		// The SSID keeps its own double quotes, and the whole answer is JSON-encoded, so they show
		// up escaped.
		assertEquals("\"\\\"home\\\"\"", call("getCurrentSSID").message);
	}

	@Test
	public void bidiParserIsAcceptedAndAnswersNothing() throws Exception {
		// await returns null when no answer arrives within 1000 ms, so this checks that bidiParser
		// never calls back.
		assertNull(host.await(host.exec("bidiParser", "[]"), 1000));
	}

	@Test
	public void discoverConfiguredAndUnconfiguredDevices() throws Exception {
		String configured = call("discoverConfiguredDevices").message;
		assertTrue(configured, configured.contains("\"mac\":\"" + MAC + "\",\"address\":\"127.0.0.2\""));
		assertFalse(configured.contains(Host.UNCONFIGURED_MAC));
		String unconfigured = call("discoverUnconfiguredDevices").message;
		assertTrue(unconfigured, unconfigured.contains("\"type\":\"_wnc-config._tcp.local.\",\"mac\":\"" + Host.UNCONFIGURED_MAC));
	}

	@Test
	public void configuredDevicesLeaveOutHapServicesThatFailTheCheck() throws Exception {
		// The nanoTime suffix gives each run's responder its own host name.
		JmDNS responder = JmDNS.create(InetAddress.getByName("127.0.0.4"), "hap-" + System.nanoTime());
		try {
			responder.registerService(ServiceInfo.create("_hap._tcp.local.", "Other", 80, 0, 0, hapTxt("AA:BB:CC:00:00:04", "0", "Other")));
			responder.registerService(ServiceInfo.create("_hap._tcp.local.", "Spa", 80, 0, 0, hapTxt("AA:BB:CC:00:00:05", "1", "Nice Spa - 1")));
			// Wait until discovery reports the passing service. The one-second sleep then gives
			// the other service time to be seen as well, so its absence means it was filtered out
			// and not just late.
			assertNotNull(host.awaitEvent(event -> event.toString().contains("AA:BB:CC:00:00:05")));
			Thread.sleep(1000);
			String configured = call("discoverConfiguredDevices").message;
			assertTrue(configured, configured.contains("AA:BB:CC:00:00:05"));
			assertFalse(configured, configured.contains("AA:BB:CC:00:00:04"));
		} finally {
			responder.close();
		}
	}

	/**
	 * TXT record for a HAP service. Of the two registered, only the one with sf "1" and md "Nice
	 * Spa - 1" is expected in the configured list.
	 */
	private static Map<String, String> hapTxt(String mac, String sf, String md) {
		Map<String, String> txt = new HashMap<String, String>();
		txt.put("mac", mac);
		txt.put("sf", sf);
		txt.put("md", md);
		return txt;
	}
}
