/*
 * Saves and deletes device schedules through saveTrigger and save_trigger_core, and reads them
 * back from info_nhk and status_core.
 */
package com.quaronia.hki.jobs;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ScheduleJobsTest extends HostTest {

	/**
	 * Schedules of the first device as info_nhk reports them.
	 */
	private JSONArray deviceSchedules() throws Exception {
		return ok("info_nhk", MAC).getJSONArray("devices").getJSONObject(0).getJSONArray("schedules");
	}

	@Test
	public void saveTriggerAndDeleteTrigger() throws Exception {
		session();
		// Arguments: device 1, schedule id 4, action MD02, disabled, 07:30, days 4,5,6. The
		// expected repeat w70 matches bits 4, 5 and 6 set (16+32+64 = 0x70), and false shows as
		// status "disable".
		ok("saveTrigger", MAC, "1", "4", "MD02", false, "07:30", "4,5,6");
		JSONObject schedule = deviceSchedules().getJSONObject(0);
		assertEquals("4 T4Action MD02 07:30 w70 disable", schedule.getString("id") + " " + schedule.getString("type") + " " + schedule.getString("action")
				+ " " + schedule.getString("time") + " " + schedule.getString("repeat") + " " + schedule.getString("status"));
		ok("deleteTrigger", MAC, "1", "4");
		assertEquals(0, deviceSchedules().length());
	}

	@Test
	public void saveTriggerCoreAndDeleteTriggerCore() throws Exception {
		session();
		// Here the schedule is a JSON array of objects. Repeat "1" comes back as w02, bit 1 (value
		// 2).
		ok("save_trigger_core", MAC, new JSONArray().put(new JSONObject().put("id", "9").put("action", "open").put("repeat", "1")));
		JSONObject schedule = ok("status_core", MAC).getJSONArray("schedules").getJSONObject(0);
		assertEquals("9 open w02", schedule.getString("id") + " " + schedule.getString("action") + " " + schedule.getString("repeat"));
		ok("deleteTriggerCore", MAC, "9");
		assertEquals(0, ok("status_core", MAC).getJSONArray("schedules").length());
	}
}
