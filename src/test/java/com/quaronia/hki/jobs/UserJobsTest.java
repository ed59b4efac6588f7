/*
 * Checks the user and group jobs through pairings and getUsersPermissions, together with the
 * events they push to JS.
 */
package com.quaronia.hki.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UserJobsTest extends HostTest {

	/**
	 * Finds the active user whose id matches in the pairings answer. Returns null when none does.
	 */
	private JSONObject activeUser(String id) throws Exception {
		JSONArray users = ok("pairings", MAC).getJSONArray("activeUsers");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("id").equals(id)) return users.getJSONObject(i);
		}
		return null;
	}

	@Test
	public void userNewAddsAUserAndTellsJs() throws Exception {
		session();
		ok("userNew", MAC, "guest", "secret");
		assertEquals("guest", event("newUser").getString("username"));
		// userNew's first argument becomes the user id and the second the username field.
		assertEquals("secret", activeUser("guest").getString("username"));
	}

	@Test
	public void userEditChangesAUserAndTellsJs() throws Exception {
		session();
		ok("userNew", MAC, "guest", "secret");
		// Arguments after the id: new username, permission, notify flag and description.
		ok("userEdit", MAC, "guest", "new", "admin", true, "Guest room");
		assertEquals("guest", event("editedUser").getString("target"));
		JSONObject guest = activeUser("guest");
		assertEquals("new admin true Guest room", guest.getString("username") + " " + guest.getString("perm") + " " + guest.getBoolean("notify") + " " + guest.getString("desc"));
		// Editing an unknown id answers NOT_FOUND.
		assertEquals("NOT_FOUND", call("userEdit", MAC, "nobody", "", "admin", false, "").json().getString("code"));
	}

	@Test
	public void userDisableEnableAndDelete() throws Exception {
		session();
		ok("userNew", MAC, "guest", "secret");
		ok("userDisable", MAC, "guest", "");
		// Disabling sets the permission to disable. Enabling sets it back to user.
		assertEquals("disable", activeUser("guest").getString("perm"));
		ok("userEnable", MAC, "guest", "");
		assertEquals("user", activeUser("guest").getString("perm"));
		ok("userDelete", MAC, "guest", "");
		assertEquals(null, activeUser("guest"));
	}

	@Test
	public void groupEditAndGetUsersPermissions() throws Exception {
		session();
		JSONObject before = ok("getUsersPermissions", MAC);
		// Before any edit, device 1 lists 16 secondary commands.
		assertEquals(16, before.getJSONArray("devices").getJSONObject(0).getJSONArray("secondaryCommands").length());
		ok("groupEdit", MAC, "1", "0,2,5");
		event("editedGroup");
		// After groupEdit with "0,2,5", exactly those codes are listed, in ascending order.
		assertEquals("[0,2,5]", ok("getUsersPermissions", MAC).getJSONArray("devices").getJSONObject(0).getJSONArray("secondaryCommands").toString());
	}

	@Test
	public void disableAndEnableDevice() throws Exception {
		session();
		ok("disableDevice", MAC, "1");
		JSONObject disabled = ok("getUsersPermissions", MAC);
		assertFalse(disabled.getBoolean("changeInterfaceSettings"));
		assertEquals(0, disabled.getJSONArray("devices").getJSONObject(0).getJSONArray("secondaryCommands").length());
		ok("enableDevice", MAC, "1");
		// After re-enabling, 32 codes are listed, as many as bits 0 to 31.
		assertEquals(32, ok("getUsersPermissions", MAC).getJSONArray("devices").getJSONObject(0).getJSONArray("secondaryCommands").length());
	}
}
