/*
 * Checks the binding and table jobs, and the events they push: binding and RemoteControlStatus,
 * table_write and tableChange, table_read, run_command, change_bidi_config. It also calls the
 * command handler singleton directly for an automation binding.
 */
package com.quaronia.hki.jobs;

import static org.junit.Assert.assertEquals;

import com.quaronia.hki.protocol.ConnectionsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TableJobsTest extends HostTest {

	@Test
	public void bindingAnswersAndPushesTheRemoteControlStatus() throws Exception {
		session();
		// The subsession ID returned is the one passed as the last argument.
		assertEquals("77", ok("binding", MAC, "acquire", "<button_tag>B1</button_tag>", "77").getString("subsessionID"));
		JSONObject status = event("RemoteControlStatus");
		assertEquals("acquire 77", status.getString("attributesIN") + " " + status.getString("devicesAddr"));
	}

	@Test
	public void tableWriteThenReadAndRunCommand() throws Exception {
		session();
		// Before table 3 has a row, run_command still succeeds, with error_status NOT_FOUND in the
		// answer.
		assertEquals("NOT_FOUND", ok("run_command", MAC, "3", "1").getString("error_status"));
		JSONArray rows = new JSONArray().put(new JSONObject().put("id", "1").put("Status", "on").put("id_in", "4"));
		ok("table_write", MAC, "3", "Tables", "Rule", rows);
		// The first write to table 3 is reported as version 1.
		JSONObject change = event("tableChange");
		assertEquals("3 1", change.getString("table") + " " + change.getString("version"));
		JSONObject read = ok("table_read", MAC, "3", "Tables");
		assertEquals("1", read.getString("ver"));
		// The row's Status attribute comes back under the lower-case key status.
		assertEquals("on 4", read.getJSONArray("responseObj").getJSONObject(0).getString("status") + " " + read.getJSONArray("responseObj").getJSONObject(0).getString("id_in"));
		// Once the row exists, run_command answers with an empty object.
		assertEquals(0, ok("run_command", MAC, "3", "1").length());
	}

	@Test
	public void changeBidiConfigSetsTheDeviceConfigs() throws Exception {
		session();
		// Each Config element becomes one entry in the device's configs, kept in order.
		ok("change_bidi_config", MAC, "1", "<Config param=\"speed\" value=\"3\"/><Config param=\"force\" value=\"2\"/>");
		JSONArray configs = ok("status", MAC).getJSONArray("devices").getJSONObject(0).getJSONArray("configs");
		assertEquals(2, configs.length());
		assertEquals("speed 3", configs.getJSONObject(0).getString("name") + " " + configs.getJSONObject(0).getString("value"));
	}

	@Test
	public void automationBindingFromTheCommandHandler() throws Exception {
		session();
		// The callback comes from the host, so its answer can be awaited like one from exec. The
		// wait is up to 30 seconds.
		org.apache.cordova.CallbackContext callback = host.callbackContext();
		ConnectionsManager.getInstance().getCommandHandler().sendAutomationBindingCommand(MAC, "Nice", "B2", "learn", "Gate", "12", callback);
		assertEquals("12", host.await(callback.getCallbackId(), 30000).json().getString("subsessionID"));
	}
}
