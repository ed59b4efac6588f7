/*
 * Drives device commands through an open session, then reads the outcome back from info_nhk, logs
 * and events. Every test calls session() first, because commands without one are answered
 * NO_SESSION.
 */
package com.quaronia.hki.jobs;

import static org.junit.Assert.assertEquals;

import com.quaronia.hki.Utils;

import org.json.JSONObject;
import org.junit.Test;

public class ControlJobsTest extends HostTest {

	private JSONObject info() throws Exception {
		return ok("info_nhk", MAC);
	}

	@Test
	public void executePrimaryCommandMovesTheDoorAndTellsJs() throws Exception {
		session();
		ok("executePrimaryCommand", MAC, "1", "open");
		JSONObject state = event("newDeviceState");
		// The mac, device id, state and obstruction flag are joined into one string, so a single
		// assertion shows every field on failure.
		assertEquals(MAC + " 1 open 0", state.getString("mac") + " " + state.getString("deviceId") + " " + state.getString("state") + " " + state.getString("obstruct"));
	}

	@Test
	public void executeSecondaryCommandReachesTheDevice() throws Exception {
		session();
		ok("executeSecondaryCommand", MAC, "1", "MD05");
		assertEquals("MD05", ok("logs", MAC).getJSONArray("deviceLogs").getJSONObject(0).getString("type"));
	}

	@Test
	public void setDevicePropertyAndSettingsReset() throws Exception {
		session();
		ok("setDeviceProperty", MAC, "1", "Speed", "7");
		// The first property of device 1 must be the one just set.
		JSONObject property = info().getJSONArray("devices").getJSONObject(0).getJSONArray("properties").getJSONObject(0);
		assertEquals("Speed 7", property.getString("name") + " " + property.getString("value"));
		ok("settingsReset", MAC);
		assertEquals(0, info().getJSONArray("devices").getJSONObject(0).getJSONArray("properties").length());
	}

	@Test
	public void setInterfaceName() throws Exception {
		session();
		ok("setInterfaceName", MAC, "Garage");
		assertEquals("Garage", info().getJSONObject("interface").getJSONArray("settings").getJSONObject(0).getString("value"));
	}

	@Test
	public void setTimezoneSendsThePhonesZone() throws Exception {
		session();
		ok("setTimezone", MAC);
		// The zone the device stores must equal the phone's own offset as Utils formats it.
		assertEquals(Utils.getTimezoneOffset(), info().getJSONObject("interface").getString("zone"));
	}

	@Test
	public void factoryResetClearsSchedules() throws Exception {
		session();
		// A schedule is saved first, so the empty list afterwards shows that factoryReset removed
		// it.
		ok("saveTrigger", MAC, "1", "4", "open", true, "08:00", "1");
		ok("factoryReset", MAC);
		assertEquals(0, info().getJSONArray("devices").getJSONObject(0).getJSONArray("schedules").length());
	}
}
