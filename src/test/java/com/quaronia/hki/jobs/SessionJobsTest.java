package com.quaronia.hki.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class SessionJobsTest extends HostTest {

	@Test
	public void pairWithTheSetupCode() throws Exception {
		JSONObject paired = ok("pair", MAC, "admin", "My phone", "878-77-989");
		assertEquals("1", paired.getString("userId"));
		// 44 characters is the Base64 length of 32 bytes, the size of a SHA-256 key.
		assertEquals(44, paired.getString("password").length());
		// A wrong setup code answers WRONG_SETUP_CODE.
		assertEquals("WRONG_SETUP_CODE", call("pair", MAC, "other", "Phone", "111-11-111").json().getString("code"));
	}

	@Test
	public void connectOpensASession() throws Exception {
		ok("pair", MAC, "admin", "My phone", "878-77-989");
		// With Wi-Fi on, connect accepts an empty password. A user who never paired answers
		// NOT_PAIRED.
		assertEquals("1", ok("connect", MAC, "admin", "").getString("sessionID"));
		assertEquals("NOT_PAIRED", call("connect", MAC, "stranger", "").json().getString("code"));
	}

	@Test
	public void checkSession() throws Exception {
		session();
		ok("checkSession", MAC, "admin");
		// A MAC without a session answers exactly the code object NO_SESSION.
		assertEquals("{\"code\":\"NO_SESSION\"}", call("checkSession", "00:00:00:00:00:09", "admin").message);
	}

	@Test
	public void verifyReportsAUsersRights() throws Exception {
		session();
		JSONObject admin = ok("verify", MAC, "admin");
		assertTrue(admin.getBoolean("isAdmin"));
		assertEquals("NOT_FOUND", call("verify", MAC, "nobody").json().getString("code"));
	}

	@Test
	public void pairIftttLeavesAWaitingUserThatPairingsList() throws Exception {
		session();
		// The IFTTT user gets id 0 and waits, while admin stays active.
		assertEquals("0", ok("pairIFTTT", MAC, "ifttt", "IFTTT").getString("userId"));
		JSONObject pairings = ok("pairings", MAC);
		assertEquals("admin", pairings.getJSONArray("activeUsers").getJSONObject(0).getString("id"));
		assertEquals("ifttt", pairings.getJSONArray("waitingUsers").getJSONObject(0).getString("id"));
	}

	@Test
	public void signedCommandsNeedASessionAndTheRightKey() throws Exception {
		// Quotes are stripped, so this compares the bare NO_SESSION text.
		assertEquals("NO_SESSION", call("status", MAC).message.replace("\"", ""));
		ok("pair", MAC, "admin", "My phone", "878-77-989");
		host.wifi(false);
		// With Wi-Fi off, connect succeeds with a password other than the one pairing returned.
		// The next signed call is then refused with INVALID_SIGN.
		ok("connect", MAC, "admin", "d3Jvbmcga2V5");
		assertEquals("INVALID_SIGN", call("status", MAC).json().getString("code"));
	}
}
