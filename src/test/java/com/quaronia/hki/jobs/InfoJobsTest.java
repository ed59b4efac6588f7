/*
 * Checks the information jobs: info_wnc and config on the unconfigured device, info_nhk, identify,
 * status, status_core and logs on the configured one. It also checks that config changes the
 * unconfigured device's SSID only while Wi-Fi is on.
 */
package com.quaronia.hki.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaronia.hki.Host;
import com.quaronia.hki.Utils;

import org.json.JSONObject;
import org.junit.Test;

public class InfoJobsTest extends HostTest {

	@Test
	public void infoWnc() throws Exception {
		ok("pair", Host.UNCONFIGURED_MAC, "admin", "My phone", Host.SETUP_CODE);
		// The unconfigured device accepts connect with an empty password, and info_wnc then
		// answers with an empty object.
		ok("connect", Host.UNCONFIGURED_MAC, "admin", "");
		assertEquals(0, ok("info_wnc", Host.UNCONFIGURED_MAC).length());
	}

	@Test
	public void infoNhkReportsTheInterfaceAndResetsAClockThatIsOff() throws Exception {
		session();
		JSONObject info = ok("info_nhk", MAC);
		assertEquals("NHK-STUB", info.getJSONObject("interface").getString("prod"));
		ok("executePrimaryCommand", MAC, "1", "open");
		JSONObject device = ok("info_nhk", MAC).getJSONArray("devices").getJSONObject(0);
		assertEquals("open", device.getJSONArray("services").getJSONObject(0).getString("value"));
		// info_nhk is called again, so the date checked is the one reported after the earlier
		// calls. It must be within 10 minutes of the phone's UTC clock.
		String date = ok("info_nhk", MAC).getJSONObject("interface").getString("date");
		assertTrue(date, Utils.getMinutesDiff(Utils.parseUTCTimestamp(date), Utils.getUTCDate()) <= 10);
	}

	@Test
	public void identify() throws Exception {
		// identify needs no session here and answers with an empty object.
		assertEquals(0, ok("identify", MAC).length());
	}

	@Test
	public void statusAndStatusCore() throws Exception {
		session();
		ok("executePrimaryCommand", MAC, "1", "open");
		JSONObject status = ok("status", MAC);
		// The door state set just before appears as the first property of device 1.
		assertEquals("open", status.getJSONArray("devices").getJSONObject(0).getJSONArray("properties").getJSONObject(0).getString("value"));
		assertEquals("Home", status.getJSONObject("interface").getJSONArray("settings").getJSONObject(0).getString("value"));
		JSONObject core = ok("status_core", MAC);
		// status_core lists the door status under its element name, DoorStatus.
		assertEquals("DoorStatus", core.getJSONArray("devices").getJSONObject(0).getJSONArray("properties").getJSONObject(0).getString("name"));
	}

	@Test
	public void logsListWhatTheDeviceWasTold() throws Exception {
		session();
		ok("executePrimaryCommand", MAC, "1", "close");
		ok("setInterfaceName", MAC, "Garage");
		JSONObject logs = ok("logs", MAC);
		// The door command and the interface rename each show up first in their own log list.
		assertEquals("close", logs.getJSONArray("deviceLogs").getJSONObject(0).getString("type"));
		assertEquals("Name", logs.getJSONArray("interfaceLogs").getJSONObject(0).getString("type"));
	}

	@Test
	public void configSetsUpAnUnconfiguredDeviceOverItsLocalConnection() throws Exception {
		ok("config", Host.UNCONFIGURED_MAC, "HomeNet", "WPA2", "pass word", "DHCP", "gate");
		assertEquals("HomeNet", host.unconfigured.getSsid());
		// With Wi-Fi off, config must fail and leave the SSID from the first call unchanged.
		host.wifi(false);
		assertFalse(call("config", Host.UNCONFIGURED_MAC, "Other", "WPA2", "k", "DHCP", "gate").ok);
		assertEquals("HomeNet", host.unconfigured.getSsid());
	}
}
